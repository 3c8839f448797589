/*
 * Data holder for one contact card. Name and short name are fixed at construction, single-value
 * fields are set later, and each number kind has its own list filled by its add method. Getters
 * return the live lists. getNumbers builds a new flat list from them. The lists are raw types that
 * only ever receive strings.
 */
package com.jalreto.mcclient.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The card of one contact (local or from the corporate directory): name, organisation, numbers
 * by kind, IM and e-mail addresses, SIP address and the directory user id. Custom numbers are
 * kept as "label ##number". Serializable, so that it travels in intents.
 */
public final class ContactInfo implements Serializable {
	/**
	 * Explicit version id: a serialized card deserializes only where both sides have this same
	 * value.
	 */
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String shortName;
	private String company;
	private String department;
	private String sipAddress;
	private String additionalNumber;
	private String userId;
	/**
	 * Raw lists; getNumbers casts custom entries to String, so only strings may be put into them.
	 */
	private final List cellNumbers = new ArrayList();
	private final List homeNumbers = new ArrayList();
	private final List workNumbers = new ArrayList();
	private final List mainNumbers = new ArrayList();
	private final List customNumbers = new ArrayList();
	private final List callbackNumbers = new ArrayList();
	private final List faxNumbers = new ArrayList();
	private final List otherNumbers = new ArrayList();
	private final List pagerNumbers = new ArrayList();
	private final List sipNumbers = new ArrayList();
	private final List imAddresses = new ArrayList();
	private final List emails = new ArrayList();

	/**
	 * @param fullName the shown name
	 * @param shortName the family name
	 */
	public ContactInfo(String fullName, String shortName) {
		// shortName may be null, as ContactSource.parseEntry passes it.
		this.name = fullName;
		this.shortName = shortName;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	/** Department, or the job title of a local contact. */
	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public void setSipAddress(String sipAddress) {
		this.sipAddress = sipAddress;
	}

	public String getAdditionalNumber() {
		return additionalNumber;
	}

	public void setAdditionalNumber(String number) {
		additionalNumber = number;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns the internal list itself, so a caller that modifies it changes this card.
	 */
	public List getCellNumbers() {
		return cellNumbers;
	}

	/**
	 * Fills the cell list that getCellNumbers returns.
	 */
	public void addMobileNumber(String number) {
		cellNumbers.add(number);
	}

	public List getHomeNumbers() {
		return homeNumbers;
	}

	public void addHomeNumber(String number) {
		homeNumbers.add(number);
	}

	public List getWorkNumbers() {
		return workNumbers;
	}

	public void addWorkNumber(String number) {
		workNumbers.add(number);
	}

	public List getMainNumbers() {
		return mainNumbers;
	}

	public void addMainNumber(String number) {
		mainNumbers.add(number);
	}

	public List getCustomNumbers() {
		return customNumbers;
	}

	/** @param labelAndNumber "label ##number" */
	public void addCustomNumber(String labelAndNumber) {
		// No format check here; getNumbers expects the " ##" separator in every entry.
		customNumbers.add(labelAndNumber);
	}

	public List getCallbackNumbers() {
		return callbackNumbers;
	}

	public void addCallbackNumber(String number) {
		callbackNumbers.add(number);
	}

	public List getFaxNumbers() {
		return faxNumbers;
	}

	public void addFaxNumber(String number) {
		faxNumbers.add(number);
	}

	public List getOtherNumbers() {
		return otherNumbers;
	}

	public void addOtherNumber(String number) {
		otherNumbers.add(number);
	}

	public List getPagerNumbers() {
		return pagerNumbers;
	}

	public void addPagerNumber(String number) {
		pagerNumbers.add(number);
	}

	public List getSipNumbers() {
		return sipNumbers;
	}

	public void addSipNumber(String number) {
		sipNumbers.add(number);
	}

	public List getImAddresses() {
		return imAddresses;
	}

	public void addImAddress(String address) {
		imAddresses.add(address);
	}

	public List getEmails() {
		return emails;
	}

	public void addEmail(String address) {
		emails.add(address);
	}

	/** All phone numbers of the card, the number part of the custom ones included. */
	public List getNumbers() {
		// Order: cell, home, work, main, callback, fax, other, pager, then custom, then
		// additional. SIP numbers, IM and e-mail addresses are left out, and duplicates are kept.
		List numbers = new ArrayList();
		numbers.addAll(cellNumbers);
		numbers.addAll(homeNumbers);
		numbers.addAll(workNumbers);
		numbers.addAll(mainNumbers);
		numbers.addAll(callbackNumbers);
		numbers.addAll(faxNumbers);
		numbers.addAll(otherNumbers);
		numbers.addAll(pagerNumbers);
		for (int i = 0; i < customNumbers.size(); i++) {
			String custom = (String) customNumbers.get(i);
			// Splits at the first " ##": for "Desk ##123", indexOf gives 4, plus 3 is 7, giving
			// "123". Without the separator, indexOf is -1 and the entry loses its first two
			// characters.
			numbers.add(custom.substring(custom.indexOf(" ##") + 3));
		}
		if (additionalNumber != null) {
			// Appended last, and only when set.
			numbers.add(additionalNumber);
		}
		return numbers;
	}
}
