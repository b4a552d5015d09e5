package com.mellavia.shop.model;

/**
 * A ticker text in its three variants: default, US locale and Samsung devices.
 */
public class TickerMessage {

	/**
	 * No getters: the three texts are held but not read here.
	 */
	private String message, messageUSA, messageSamsung;

	public TickerMessage(String message, String messageUSA, String messageSamsung) {
		this.message = message;
		this.messageUSA = messageUSA;
		this.messageSamsung = messageSamsung;
	}
}
