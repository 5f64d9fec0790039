/*
 * Gson model whose one field maps to the JSON "emoji" key.
 */
package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

public class CustomLikeIcon {

    @SerializedName("emoji")
    String emoji;

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }
}
