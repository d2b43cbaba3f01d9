/*
 * Mutable value holding what a temperature leap notification shows: a drawable for the icon and
 * one for the badge, a color, and a top and a bottom text. TemperatureLeapBuilder creates one per
 * build and fills it through the setters. equals and hashCode both use all five fields, so two
 * instances with the same content compare equal and hash alike.
 */
package yo.notification.temperatureleap;

import rs.lib.util.ObjectUtil;

public final class NotificationData {
    private int iconRes;
    private int badgeRes;
    private int color;
    private String topText;
    private String bottomText;


    public NotificationData(int iconRes, int badgeRes, int color, String topText, String bottomText) {
        this.iconRes = iconRes;
        this.badgeRes = badgeRes;
        this.color = color;
        this.topText = topText;
        this.bottomText = bottomText;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public final int getBadgeRes() {
        return this.badgeRes;
    }

    public final void setBadgeRes(int badgeRes) {
        this.badgeRes = badgeRes;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setTopText(String topText) {
        this.topText = topText;
    }

    public final String getTopText() {
        return this.topText;
    }

    public final void setBottomText(String bottomText) {
        this.bottomText = bottomText;
    }

    public final String getBottomText() {
        return this.bottomText;
    }

    @Override
    public String toString() {
        return "top=" + this.topText + ", bottom=" + this.bottomText;
    }

    /**
     * Zeros and two empty texts.
     */
    public NotificationData() {
        this(0, 0, 0, "", "");
    }


    @Override
    public boolean equals(Object other) {
        if(this != other) {
            if(other instanceof NotificationData) {
                NotificationData data = (NotificationData)other;
                // ObjectUtil.equal treats two null texts as equal.
                if(this.iconRes == data.iconRes && this.badgeRes == data.badgeRes && this.color == data.color && ObjectUtil.equal(this.topText, data.topText) && ObjectUtil.equal(this.bottomText, data.bottomText)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        int result = ((this.iconRes * 31 + this.badgeRes) * 31 + this.color) * 31;
        String text = this.topText;
        int bottomHash = 0;
        int topHash;
        if(text != null) {
            topHash = text.hashCode();
        } else {
            topHash = 0;
        }

        text = this.bottomText;
        if(text != null) {
            bottomHash = text.hashCode();
        }

        return (result + topHash) * 31 + bottomHash;
    }

}
