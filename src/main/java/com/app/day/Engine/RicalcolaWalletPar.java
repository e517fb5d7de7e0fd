package com.app.day.Engine;

import com.app.day.Beans.GiftCard;

/**
 * Parameters for MethodSelectorCh's wallet recalculation: the partner whose gift card is being
 * bought, or null when the payment is not for a gift card partner.
 */
public class RicalcolaWalletPar {

    private GiftCard partnerSelected;

    public GiftCard getPartnerSelected() {
        return partnerSelected;
    }

    public void setPartnerSelected(GiftCard partnerSelected) {
        this.partnerSelected = partnerSelected;
    }
}
