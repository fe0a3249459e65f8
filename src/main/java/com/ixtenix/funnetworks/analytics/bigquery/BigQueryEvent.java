package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event for the events backend: group and event id, up to five parameters
 * (p3 and p4 numeric), an elapsed time and free custom data, stamped with time, app and user.
 */
public class BigQueryEvent {
    private final JSONObject json;

    BigQueryEvent(JSONObject json) {
        this.json = json;
    }

    /** The event as sent to the backend; unset values are left out. */
    public JSONObject toJSON() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        private final String groupId;
        private final String eventId;
        private Long elapsedTime;
        private String p1;
        private String p2;
        private Long p3;
        private Long p4;
        private String p5;
        private String customData;

        public Builder(String groupId, String eventId) {
            this.groupId = groupId;
            this.eventId = eventId;
        }

        public Builder setElapsedTime(Long elapsedTime) {
            this.elapsedTime = elapsedTime;
            return this;
        }

        public Builder setP1(String p1) {
            this.p1 = p1;
            return this;
        }

        public Builder setP2(String p2) {
            this.p2 = p2;
            return this;
        }

        public Builder setP3(Long p3) {
            this.p3 = p3;
            return this;
        }

        public Builder setP4(Long p4) {
            this.p4 = p4;
            return this;
        }

        public Builder setP5(String p5) {
            this.p5 = p5;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        /** Stamps the event with the current time, the app's package and version and the uid. */
        public BigQueryEvent build(Context context) {
            JSONObject json = new JSONObject();
            try {
                json.put("gId", groupId).put("eId", eventId).put("ts", System.currentTimeMillis())
                        .put("eT", elapsedTime).put("p1", p1).put("p2", p2).put("p3", p3).put("p4", p4)
                        .put("p5", p5).put("cD", customData).put("aId", context.getPackageName())
                        .put("aV", FunNetworks.getVersion()).put("uid", Util.getUDID(context, true));
            } catch (JSONException e) {
                // only thrown for non-finite numbers, which no field can hold
            }
            return new BigQueryEvent(json);
        }
    }
}
