/*
 * Hands out one shared anonymous ValidateImpl, created once when the class loads.
 */
package com.quavatix.util.trans.check;

public class ValidateFactory {

    private static final Validater validater = new ValidateImpl(){};

    public static Validater getValidater() {
		return validater;
	}
}
