/*
 * Holds the one StaticData object, created on first use under a lock. The purchase JSON lives only
 * in that object and starts as "". The save data goes straight through DiskOperator to
 * save_data.json under its root, so each read returns what is on disk.
 */
package com.cocos.game.controllers;

import com.cocos.game.tools.DiskOperator;

/**
 * Data shared with the game script: the store data, held in memory, and the game progress, kept
 * in a file so that it outlives a restart.
 */
public class StaticData {

    private static final String SAVE_DATA_FILE = "save_data.json";

    private static StaticData m_instance = null;

    private String m_purchase_json_str = "";

    public static synchronized StaticData getInstance() {
        if (m_instance == null)
            m_instance = new StaticData();
        return m_instance;
    }

    public String getPurchaseJsonStr() {
        return m_purchase_json_str;
    }

    public void setPurchaseJsonStr(String purchase_json_str) {
        m_purchase_json_str = purchase_json_str;
    }

    /**
     * "" when nothing was saved.
     */
    public String getSaveDataJson() {
        String result = DiskOperator.readTextFromFile(SAVE_DATA_FILE);
        return (result == null) ? "" : result;
    }

    public void setSaveDataJsonString(String json_data) {
        // Replaces the whole file each time.
        DiskOperator.saveTextToFile(json_data, SAVE_DATA_FILE);
    }
}
