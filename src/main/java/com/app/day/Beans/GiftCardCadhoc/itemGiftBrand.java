package com.app.day.Beans.GiftCardCadhoc;

import com.app.day.Beans.GiftCard;

/**
 * A partner the user bought gift cards from (order_partner_list, and the "partner" of an order
 * row). Same JSON as the partner catalogue entry: uuid, short_description, logo.
 */
public class itemGiftBrand extends GiftCard {
}
