package no.norsavik.app.widget.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A class to handle data about a subscription.
 *
 * @property id The ID of the subscription.
 * @property emoji The emoji of the subscription.
 * @property name The name of the subscription.
 * @property remainingData The remaining data for the subscription.
 * @property totalData The total data for the subscription.
 * @property totalDataUsage The total data usage for the subscription.
 * @property dataPercentage The percentage of the data usage.
 * @property subscriptionType The type of the subscription.
 * @property speedCap The speed cap of the subscription.
 * @property dataLookupFailed A string indicating whether the data lookup failed.
 * @property order The order of the subscription.
 */
data class Subscription(
  val id: Int,
  val emoji: String,
  val name: String,
  val remainingData: Long,
  val totalData: Long,
  val totalDataUsage: Long,
  val dataPercentage: Int,
  val subscriptionType: String,
  val speedCap: Int,
  val dataLookupFailed: String,
  val order: Int
): Parcelable {
  /**
   * Constructor to initialize [Subscription] with a Parcel.
   */
  constructor(parcel: Parcel) : this(
    id = parcel.readInt(),
    emoji = parcel.readString() ?: "",
    name = parcel.readString() ?: "",
    remainingData = parcel.readLong(),
    totalData = parcel.readLong(),
    totalDataUsage = parcel.readLong(),
    dataPercentage = parcel.readInt(),
    subscriptionType = parcel.readString() ?: "unknown",
    speedCap = parcel.readInt(),
    dataLookupFailed = parcel.readString() ?: "false",
    order = parcel.readInt(),
  )

  /**
   * Method to write the data of the [Subscription] object to a [Parcel].
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Fields are written in the same order the Parcel constructor reads them. A parcel carries no
    // field names, so reordering or adding a field here without the same change there shifts every
    // later value.
    dest.writeInt(id)
    dest.writeString(emoji)
    dest.writeString(name)
    dest.writeLong(remainingData)
    dest.writeLong(totalData)
    dest.writeLong(totalDataUsage)
    dest.writeInt(dataPercentage)
    dest.writeString(subscriptionType)
    dest.writeInt(speedCap)
    dest.writeString(dataLookupFailed)
    dest.writeInt(order)
  }

  /**
   * Method to describe the contents of the [Subscription] object.
   */
  override fun describeContents(): Int {return 0}

  /**
   * Android finds a Parcelable's creator through a static field named CREATOR, which naming the
   * companion object provides.
   */
  companion object CREATOR: Parcelable.Creator<Subscription> {
    override fun createFromParcel(parcel: Parcel): Subscription {return Subscription(parcel)}
    /**
     * Slots stay null until the platform fills them.
     */
    override fun newArray(size: Int): Array<Subscription?> {return arrayOfNulls(size)}
  }
}
