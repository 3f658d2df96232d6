package com.midaza.gl.navigation.entity;

/**
 * What to do at the end of a route part; toString gives the text shown and spoken.
 */
public enum ActionState {
    UNDEFINED(""),
    ACTION_ARRIVE("到达终点"),
    ACTION_STRAIGHT("直行"),
    ACTION_FRONT_RIGHT("右前方转弯"),
    ACTION_TURN_RIGHT("右转"),
    ACTION_BACK_RIGHT("右后方转弯"),
    ACTION_TURN_BACK("掉头"),
    ACTION_BACK_LEFT("左后方转弯"),
    ACTION_TURN_LEFT("左转"),
    ACTION_FRONT_LEFT("左前方转弯"),
    ACTION_UPSTAIRS("上楼"),
    ACTION_DOWNSTAIRS("下楼");

    private final String text;

    ActionState(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
