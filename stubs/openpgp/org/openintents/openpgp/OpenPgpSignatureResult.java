// Stand-in for the OpenPGP API library's signature result, which no registry reachable here serves.
package org.openintents.openpgp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a signature check's result code, primary user ID, user ID list and key ID, and writes them
 * to a parcel in that order; CREATOR reads them back in the same order, so the two must change
 * together.
 */
public class OpenPgpSignatureResult implements Parcelable {
    public static final int RESULT_NO_SIGNATURE = 0;
    public static final int RESULT_VALID_KEY_CONFIRMED = 1;
    public static final int RESULT_VALID_KEY_UNCONFIRMED = 2;
    public static final int RESULT_KEY_MISSING = 3;
    public static final int RESULT_INVALID_SIGNATURE = 4;

    private final int result;
    private final String primaryUserId;
    private final List<String> userIds;
    private final long keyId;

    public OpenPgpSignatureResult(int result, String primaryUserId, List<String> userIds, long keyId) {
        this.result = result;
        this.primaryUserId = primaryUserId;
        this.userIds = userIds;
        this.keyId = keyId;
    }

    public int getResult() {
        return result;
    }

    public String getPrimaryUserId() {
        return primaryUserId;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public long getKeyId() {
        return keyId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(result);
        out.writeString(primaryUserId);
        out.writeStringList(userIds);
        out.writeLong(keyId);
    }

    public static final Creator<OpenPgpSignatureResult> CREATOR = new Creator<OpenPgpSignatureResult>() {
        public OpenPgpSignatureResult createFromParcel(Parcel in) {
            int result = in.readInt();
            String primary = in.readString();
            List<String> ids = new ArrayList<>();
            in.readStringList(ids);
            return new OpenPgpSignatureResult(result, primary, ids, in.readLong());
        }

        public OpenPgpSignatureResult[] newArray(int size) {
            return new OpenPgpSignatureResult[size];
        }
    };
}
