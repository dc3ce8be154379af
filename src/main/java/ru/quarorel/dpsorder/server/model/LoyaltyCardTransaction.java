/*
 * Data holder for a loyalty card transaction, with public fields and two groups of int constants
 * whose names cover sources (restaurant, delivery, manual, action) and kinds of movement (bonus
 * payment, discount, bonus, visitor payment).
 */
package ru.quarorel.dpsorder.server.model;

public class LoyaltyCardTransaction {
    public static final int SOURCE_RESTAURANT = 0;
    public static final int SOURCE_DELIVERY = 1;
    public static final int SOURCE_MANUAL = 2;
    public static final int SOURCE_ACTION = 3;

    public static final int BONUS_PAYMENT = 0;
    public static final int DISCOUNT = 1;
    public static final int BONUS = 2;
    public static final int VISITOR_PAYMENT = 3;

    public String id;
    public String restaurant;
    public String check_date;
    public long check_num;
    public int kind;
    public int total_sum;
    public int course_point_kops;
    public int unit_num;
    public int source;
    public double price;
    public double bonus;

}
