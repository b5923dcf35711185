package com.dalraria;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The scene data that the app stores for the widgets: the server to send scenes to, the session
 * to send them with, and the scenes themselves.
 */
public class Scene {
    private String serverUrl;
    private String sessionId;
    private ArrayList<SceneItem> sceneList;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public ArrayList<SceneItem> getSceneList() {
        return sceneList;
    }

    public void setSceneList(ArrayList<SceneItem> sceneList) {
        this.sceneList = sceneList;
    }

    /**
     * One scene. It travels in intent extras, hence Serializable; equality stays identity, since
     * SceneAdapter keys its selection map by item while it changes selected.
     */
    public static class SceneItem implements Serializable {
        private int sceneId;
        private int sceneImage;
        private String sceneName;
        private int selected;

        public int getSceneId() {
            return sceneId;
        }

        public void setSceneId(int sceneId) {
            this.sceneId = sceneId;
        }

        public int getSceneImage() {
            return sceneImage;
        }

        public void setSceneImage(int sceneImage) {
            this.sceneImage = sceneImage;
        }

        public String getSceneName() {
            return sceneName;
        }

        public void setSceneName(String sceneName) {
            this.sceneName = sceneName;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        @Override
        public String toString() {
            return "SceneItem{sceneId=" + sceneId + ", sceneImage=" + sceneImage + ", sceneName='" + sceneName
                    + "', selected=" + selected + "}";
        }
    }
}
