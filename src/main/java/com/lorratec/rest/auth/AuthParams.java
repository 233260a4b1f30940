package com.lorratec.rest.auth;

/**
 * Authentication parameters of a REST client; the kind of parameters tells which authentication
 * the client uses (see {@link JWTAuthParams}).
 */
public interface AuthParams {
}
