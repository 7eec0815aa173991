/*
 * Holds a user's loyalty figures as plain fields with getters and setters: bonus purchases, level,
 * current bonus level, amount to the next level, point balance, and the expiring amount with its
 * date as a string. Bonus, charity and digital sticker details are kept as raw JSONObjects.
 */
package foodie.mock.foodie4mock.models;

import org.json.JSONObject;

public class LoyaltyInfo {
    /**
     * Numeric amounts stay 0 and expiration_date stays null until their setters run.
     */
    private double bonus_buyings;
    private int level;
    private double cur_bonus_level;
    private double next_level_to_go;
    private double point_balance;
    private double expiration_amount;
    private String expiration_date;
    /**
     * The three JSON fields are null until set, and their getters return the same object that was
     * stored, not a copy.
     */
    private JSONObject bonus_info = null;
    private JSONObject charity_info = null;
    private JSONObject digital_stickers = null;

    public double getBonusBuyings() {
        return bonus_buyings;
    }

    public void setBonusBuyings(double bonus_buyings) {
        this.bonus_buyings = bonus_buyings;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public double getCurBonusLevel() {
        return cur_bonus_level;
    }

    public void setCurBonusLevel(double level) {
        this.cur_bonus_level = level;
    }

    public double getNext_level_to_go() {
        return next_level_to_go;
    }

    public void setNext_level_to_go(double next_level_to_go) {
        this.next_level_to_go = next_level_to_go;
    }

    public double getPointBalance() {
        return point_balance;
    }

    public void setPointBalance(double loyalty_point_balance) {
        this.point_balance = loyalty_point_balance;
    }

    public double getExpiration_amount() {
        return expiration_amount;
    }

    public void setExpiration_amount(double expiration_amount) {
        this.expiration_amount = expiration_amount;
    }

    public String getExpiration_date() {
        return expiration_date;
    }

    public void setExpiration_date(String expiration_date) {
        this.expiration_date = expiration_date;
    }
    
    public void setBonusInfo(JSONObject bonusInfo) {
        bonus_info = bonusInfo;
    }

    public JSONObject getBonusInfo() {
        return bonus_info;
    }

    public void setCharityInfo(JSONObject charityInfo) {
        charity_info = charityInfo;
    }

    public JSONObject getCharityInfo() {
        return charity_info;
    }

    public void setStickersInfo(JSONObject stickersInfo) {
        digital_stickers = stickersInfo;
    }

    public JSONObject getStickersInfo() {
        return digital_stickers;
    }
}
