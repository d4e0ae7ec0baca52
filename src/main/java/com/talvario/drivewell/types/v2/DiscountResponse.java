package com.talvario.drivewell.types.v2;

import com.talvario.drivewell.discount.Discount;

/**
 * Response of the discount endpoint. The first result is the user's discount.
 */
public class DiscountResponse extends AppServerResponseV2 {
    public Discount[] results;
}
