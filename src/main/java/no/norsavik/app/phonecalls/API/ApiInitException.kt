package no.norsavik.app.phonecalls.API

import java.io.IOException

/**
 * A failure inside the lookup client's interceptor. As an IOException, OkHttp hands it to the
 * call's onFailure.
 */
class ApiInitException(cause: Throwable) : IOException(cause)
