package unnamed

import android.os.Parcel
import android.os.Parcelable

/** 可经 Intent 传递的一对字符串 */
open class PairBase : Parcelable {
	@JvmField
	val first: String?

	@JvmField
	val second: String?

	constructor(parcel: Parcel) {
		first = parcel.readString()
		second = parcel.readString()
	}

	constructor(first: String?, second: String?) {
		this.first = first
		this.second = second
	}

	override fun describeContents(): Int = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(first)
		dest.writeString(second)
	}
}

class ParcelCreator(private val kind: Int) : Parcelable.Creator<StringPair> {
	override fun createFromParcel(source: Parcel): StringPair = StringPair(source)

	override fun newArray(size: Int): Array<StringPair?> = arrayOfNulls(size)
}
