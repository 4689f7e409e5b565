package com.ixmenia.utils;

public class CardStatus {

    // Card reader states, from -1 to 12
    public int CARD_NOT_DETECTED = -1;
    public int CARD_DETECTED = 0;
    public int APDU_TRANSMITTED = 1;
    public int APDU1_TRANSMITTED = 2;
    public int APDU2_TRANSMITTED = 3;
    public int APDU3_TRANSMITTED = 4;
    public int APDU4_TRANSMITTED = 5;
    public int APDU5_TRANSMITTED = 6;
    public int APDU_APP_SELECT = 10;
    public int APDU_FILE_SELECT = 11;
    public int APDU_FILE_READ = 12;

    // Current state of card reader
    private int current_state = CARD_NOT_DETECTED;

    // Level of battery from 2.2V to 3.0V
    private float battery_state = 2.7f;
    public float[] battery_level = {3.0f, 2.9f, 2.8f, 2.7f, 2.6f, 2.5f, 2.4f, 2.3f, 2.2f};

    /**
     * Set the state value to a new state
     *
     * @param state is the new state
     */
    public synchronized void setState(int state) {
        if ((state >= CARD_NOT_DETECTED) && (state <= APDU_FILE_READ)) {
            current_state = state;
        }
    }

    /**
     * Return the current state
     *
     * @return the current_state
     */
    public synchronized int getState() {
        return current_state;
    }

    public synchronized void setBatteryState(float batt_level) {
        battery_state = batt_level;
    }

    public synchronized float getBatteryState() {
        return battery_state;
    }

}
