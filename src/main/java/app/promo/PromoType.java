/*
 * Promo kinds that ChannelUtils turns into notification channel ids, names and importance.
 */
package app.promo;

public enum PromoType { Personal, Bulk, WOTD, TTT, None }
