// Replacement for androidx.datastore:datastore-rxjava3 (not served): only the members this code
// calls; it hands on to datastore-core, which persists the data.
package androidx.datastore.rxjava3

import androidx.datastore.core.DataStore
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.rx3.asFlowable
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.rx3.rxSingle

class RxDataStore<T : Any> internal constructor(
    private val delegate: DataStore<T>,
    private val dispatcher: CoroutineDispatcher
) {
    fun data(): Flowable<T> = delegate.data.asFlowable(dispatcher)

    fun updateDataAsync(transform: Function<T, Single<T>>): Single<T> =
        rxSingle(dispatcher) { delegate.updateData { transform.apply(it).await() } }

    companion object {
        @JvmStatic
        fun <T : Any> create(delegate: DataStore<T>, dispatcher: CoroutineDispatcher): RxDataStore<T> =
            RxDataStore(delegate, dispatcher)
    }
}
