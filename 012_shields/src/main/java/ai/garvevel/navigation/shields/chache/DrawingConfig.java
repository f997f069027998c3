/*
 * Holds one sprite template source plus the values substituted into it, and produces the final SVG
 * text. ShieldManager fills it through the five-argument constructor. generateSvgString then asks
 * the builder for a fresh template on every call and replaces the literal placeholders TEXT,
 * SIZE1, STATE and SIZE2.
 */
package ai.garvevel.navigation.shields.chache;

import android.text.TextUtils;

public class DrawingConfig {
    private  SpriteBuilder spriteBuilder;
    private  String replaceRoadNumber;
    private  String replaceStateName;
    private int textSize;
    private int stateNameTextSize;

    /**
     * State name and both sizes may come in as "" or 0. In that case generateSvgString leaves the
     * matching placeholder in the template.
     */
    DrawingConfig(SpriteBuilder spriteBuilder, String roadNumber, String stateName, int textSize, int stateNameTextSize){
        this.spriteBuilder = spriteBuilder;
        this.replaceRoadNumber = roadNumber;
        this.replaceStateName = stateName;
        this.textSize = textSize;
        this.stateNameTextSize =stateNameTextSize;
    }

    /**
     * Leaves the state name null and the state text size 0, so STATE and SIZE2 stay unreplaced.
     */
    DrawingConfig(SpriteBuilder spriteBuilder, String roadNumber, int textSize){
        this.spriteBuilder = spriteBuilder;
        this.replaceRoadNumber = roadNumber;
        this.textSize = textSize;
    }

    /**
     * Both sizes stay 0, so only TEXT is substituted.
     */
    DrawingConfig(SpriteBuilder spriteBuilder, String roadNumber){
        this.spriteBuilder = spriteBuilder;
        this.replaceRoadNumber = roadNumber;
    }

    public int getStateNameTextSize() {
        return stateNameTextSize;
    }

    public SpriteBuilder getSpriteBuilder() {
        return spriteBuilder;
    }

    public int getTextSize() {
        return textSize;
    }

    public String getReplaceRoadNumber() {
        return replaceRoadNumber;
    }

    public String getReplaceStateName() {
        return replaceStateName;
    }

    public void setReplaceRoadNumber(String replaceRoadNumber) {
        this.replaceRoadNumber = replaceRoadNumber;
    }

    public void setReplaceStateName(String replaceStateName) {
        this.replaceStateName = replaceStateName;
    }

    public void setSpriteBuilder(SpriteBuilder spriteBuilder) {
        this.spriteBuilder = spriteBuilder;
    }

    public void setStateNameTextSize(int stateNameTextSize) {
        this.stateNameTextSize = stateNameTextSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * String.replace swaps every case-sensitive occurrence, so lowercase "text" in tags and
     * attributes is untouched. The road number must be non-null, because TEXT is always replaced.
     * SIZE1 is skipped when the size is 0, and STATE is skipped when the state name is null or
     * empty.
     */
    public String generateSvgString(){
        String spriteSvg  = spriteBuilder.buildSprite();
        spriteSvg = spriteSvg.replace("TEXT", replaceRoadNumber);
        if(textSize!= 0){
            spriteSvg = spriteSvg.replace("SIZE1", ""+textSize);
        }
        if(!TextUtils.isEmpty(replaceStateName)){
            spriteSvg = spriteSvg.replace("STATE", replaceStateName);
        }
        if(stateNameTextSize != 0){
            spriteSvg = spriteSvg.replace("SIZE2", ""+stateNameTextSize);
        }
        return spriteSvg;
    }
}
