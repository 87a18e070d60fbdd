package co.valmera.app.data.model.openvidu.models.getExistingSession;

/** A live session that the back end already holds. */
public class GetExistingSessionResponseModel {
    private ExistingData existingData;

    public ExistingData getExistingData() { return existingData; }

    public static class ExistingData {
        private String title;
        private String streamKey;

        public String getTitle() { return title; }

        public String getStreamKey() { return streamKey; }
    }
}
