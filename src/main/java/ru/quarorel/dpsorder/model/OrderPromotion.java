package ru.quarorel.dpsorder.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One promotion in the order payload ("actions"); id is the promotion id.
 */
public class OrderPromotion {

    public int id;

    public OrderPromotion(int id) {
        this.id = id;
    }

    /**
     * One entry per basket promotion, ordered by id.
     */
    public static List<OrderPromotion> buildOrderPromotions(Set<BasketPromotionModel> promotions) {
        List<OrderPromotion> result = new ArrayList<>();
        for (BasketPromotionModel promotion : promotions) {
            result.add(new OrderPromotion(promotion.getPromotionId()));
        }
        Collections.sort(result, (o1, o2) -> Integer.compare(o1.id, o2.id));
        return result;
    }
}
