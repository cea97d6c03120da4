// Stand-in for the OpenPGP API library's error, which no registry reachable here serves.
package org.openintents.openpgp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This holds only a message; the library's error also carries an error id, set in its constructor
 * and parcelled with the message.
 */
public class OpenPgpError implements Parcelable {
    private final String message;

    public OpenPgpError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(message);
    }

    public static final Creator<OpenPgpError> CREATOR = new Creator<OpenPgpError>() {
        public OpenPgpError createFromParcel(Parcel in) {
            return new OpenPgpError(in.readString());
        }

        public OpenPgpError[] newArray(int size) {
            return new OpenPgpError[size];
        }
    };
}
