/*
 * Plain serializable value holding a user's id and login name, compared by both.
 */
package com.lorratec.model.core.users;

import java.io.Serializable;
import java.util.Objects;

/**
 * The user who made or changed an annotation: id and login name.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String loginName;

	public User() {
	}

	public User(String id, String loginName) {
		this.id = id;
		this.loginName = loginName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	@Override
	public boolean equals(Object obj) {
		// Both fields must match, with nulls counting as equal, and instanceof lets a subclass
		// instance equal a User.
		return obj instanceof User && Objects.equals(id, ((User) obj).id) && Objects.equals(loginName, ((User) obj).loginName);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields as equals, so equal users share a hash.
		return Objects.hash(id, loginName);
	}
}
