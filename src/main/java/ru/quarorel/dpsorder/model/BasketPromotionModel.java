package ru.quarorel.dpsorder.model;

/**
 * A promotion attached to the basket, by promotion id. Two models with the same id are equal, so
 * a set holds each promotion once.
 */
public class BasketPromotionModel {

    private final int promotionId;

    public BasketPromotionModel(int promotionId) {
        this.promotionId = promotionId;
    }

    public int getPromotionId() {
        return promotionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BasketPromotionModel)) {
            return false;
        }
        return promotionId == ((BasketPromotionModel) obj).promotionId;
    }

    @Override
    public int hashCode() {
        return promotionId;
    }
}
