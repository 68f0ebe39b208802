/*
 * Has no fields; it travels as a Serializable extra under a fixed serialVersionUID.
 */
package com.gardetia.v8.gamesdk.data;

import java.io.Serializable;

/** The order that a plug-in sends to the host in the "order" extra. */
public class GardetiaPaymentOrder implements Serializable {
    private static final long serialVersionUID = 1L;
}
