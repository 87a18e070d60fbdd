package co.valmera.app.data.model.openvidu.createSessionRM;

/** The back end's answer about a live session: its status and its OpenVidu session. */
public class CreateOVLiveSessionResponseModel {
    private String status;
    private Data data;

    public String getStatus() { return status; }

    public Data getData() { return data; }

    public static class Data {
        private int liveSessionId;
        private String sessionId;
        private String streamKey;

        public int getLiveSessionId() { return liveSessionId; }

        public String getSessionId() { return sessionId; }

        public String getStreamKey() { return streamKey; }
    }
}
