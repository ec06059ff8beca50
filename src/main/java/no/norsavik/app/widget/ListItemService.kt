package no.norsavik.app.widget

import android.content.Intent
import android.widget.RemoteViewsService

import no.norsavik.app.widget.models.Subscription

class ListItemService: RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory? {
        // See if a non-null subscription list was passed to the intent, if not, then create an empty
        // one that will just be ignored in ListItemFactory
        return try {
            // Both keys must match the ones the intent's extras were filled with, or the list ends
            // up empty.
            val bundle = intent?.getBundleExtra("extrasBundle")
            val subscriptionList = bundle?.getParcelableArrayList<Subscription>(
                "subscriptionList"
            ) ?: ArrayList<Subscription>()

            ListItemFactory(this, subscriptionList)
        }
        catch (e: Exception) {
            // If reading the extras fails, no factory is returned.
            null
        }
    }
}
