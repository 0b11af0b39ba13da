package com.meltara.app

import java.lang.reflect.Proxy
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

/** A T whose every call runs [call]: it answers, throws the server's answer, or never returns. */
inline fun <reified T> fake(noinline call: () -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> call() } as T

/** The HttpException Retrofit raises for [status] with [body]. */
fun http(status: Int, body: String = "{}") = HttpException(Response.error<Any>(status, body.toResponseBody()))
