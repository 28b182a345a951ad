package com.fenlerel.connect.common.beans;

/**
 * The signature of an App Store subscription offer, as Applications.getIosSignatureForSubscriptionOffers
 * returns it.
 */
public class IosSubscriptionOfferSignature {
}
