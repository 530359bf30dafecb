// Stand-in for the Athena live SDK's data callback.
package tv.athena.live.api

interface IDataCallback<T> {
    fun onDataLoaded(res: T)

    fun onDataNotAvailable(errorCode: Int, desc: String)
}
