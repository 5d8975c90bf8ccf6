package com.dormevik.dormevik.Utils;

import retrofit2.Call;
import retrofit2.Response;

/** The result of two requests run together by CallbackPairManager. */
public abstract class CallbackPair<A, B> {
    public abstract void onResponse(Call<A> call1, Response<A> response1, Call<B> call2, Response<B> response2);

    public abstract void onFailure(Call<A> call1, Call<B> call2, Throwable t);
}
