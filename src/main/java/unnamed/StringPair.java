/*
 * Parcelable pair of two strings; both constructors pass their input to PairBase, and CREATOR is
 * the Parcelable.Creator Android uses for unparceling.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPair extends PairBase {

    public static final Parcelable.Creator<StringPair> CREATOR = new ParcelCreator(24);

    public StringPair(Parcel parcel) {
        super(parcel);
    }

    public StringPair(String first, String second) {
        super(first, second);
    }
}
