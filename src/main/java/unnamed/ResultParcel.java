/*
 * Carries a result receiver across a Parcel as a binder. Reading turns the binder back into a
 * receiver object. Writing creates a local stub on first use and sends that stub's binder.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultParcel implements Parcelable
{
	public IResultReceiver receiver;

	public ResultParcel(Parcel parcel)
	{
		IBinder binder = parcel.readStrongBinder();
		IResultReceiver result;
		if (binder == null)
		{
			result = null;
		}
		else
		{
			IInterface local = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
			// When queryLocalInterface yields an IResultReceiver, that object is used directly;
			// any other non-null binder is wrapped in a Proxy.
			result = local instanceof IResultReceiver ? (IResultReceiver) local : new IResultReceiver.Stub.Proxy(binder);
		}
		receiver = result;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public void onReceiveResult(int resultCode, Bundle resultData)
	{
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The lock stops two concurrent writes from each creating a stub, so repeated writes carry
		// the same binder.
		synchronized (this)
		{
			if (receiver == null)
			{
				receiver = new ResultReceiverStub();
			}

			dest.writeStrongBinder(receiver.asBinder());
		}
	}

	public static final Parcelable.Creator<ResultParcel> CREATOR = new Parcelable.Creator<ResultParcel>()
	{
		@Override
		public ResultParcel createFromParcel(Parcel in)
		{
			return new ResultParcel(in);
		}

		@Override
		public ResultParcel[] newArray(int size)
		{
			return new ResultParcel[size];
		}
	};

	public class ResultReceiverStub extends IResultReceiver.Stub
	{
	}
}
