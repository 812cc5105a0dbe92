/*
 * Plain serializable holder for one group member's id, name, phone number and e-mail, with a
 * selection flag for list screens. Every field starts null or false, and the setters accept any
 * value without checks.
 */
package com.obvalix.lotterywinner.model;

import java.io.Serializable;

public class GroupMember implements Serializable {
	private String id;
	private String name;
	private String phoneNumber;
	private String email;
	// only kept in memory, while members are ticked on a screen
	private boolean selected;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
