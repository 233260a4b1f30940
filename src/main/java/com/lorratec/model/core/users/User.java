package com.lorratec.model.core.users;

public class User {
}
