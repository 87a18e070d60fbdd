package co.valmera.app.data.model.liveClasses;

/** The back end's answer to ending a class. */
public class EndLiveClassResponseModel {
    private String status;
    private int duration;

    public String getStatus() { return status; }

    public int getDuration() { return duration; }
}
