/*
 * Reads the advertising ID from Play services' advertising-ID service: binds to it, asks it over
 * its binder and unbinds. getInfo blocks until the service answers, so it must not run on the main
 * thread, which delivers the connection.
 */
package advertising

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue

object AdvertisingIdClient {
    const val ACTION = "com.google.android.gms.ads.identifier.service.START"
    const val DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
    const val GET_ID = 1

    class Info(val id: String?)

    fun getInfo(context: Context): Info {
        val binders = LinkedBlockingQueue<IBinder>()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                binders.put(service)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }
        val intent = Intent(ACTION).setPackage("com.google.android.gms")
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw IOException("Google Play services not available")
        }
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR)
            binders.take().transact(GET_ID, data, reply, 0)
            reply.readException()
            return Info(reply.readString())
        } finally {
            reply.recycle()
            data.recycle()
            context.unbindService(connection)
        }
    }
}
