package com.dormevik.dormevik.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Joins two parallel requests: the pair hears onResponse once when both have succeeded, or
 * onFailure once on the first failure; later results are ignored.
 */
public class CallbackPairManager<A, B> {
    private final CallbackPair<A, B> pair;
    private Call<A> call1;
    private Response<A> response1;
    private Call<B> call2;
    private Response<B> response2;
    private boolean done = false;

    public CallbackPairManager(CallbackPair<A, B> pair) {
        this.pair = pair;
    }

    public Callback<A> getLeftCallback() {
        return new Callback<A>() {
            @Override
            public void onResponse(Call<A> call, Response<A> response) {
                synchronized (CallbackPairManager.this) {
                    call1 = call;
                    response1 = response;
                }
                maybeFinish();
            }

            @Override
            public void onFailure(Call<A> call, Throwable t) {
                synchronized (CallbackPairManager.this) {
                    call1 = call;
                }
                fail(t);
            }
        };
    }

    public Callback<B> getRightCallback() {
        return new Callback<B>() {
            @Override
            public void onResponse(Call<B> call, Response<B> response) {
                synchronized (CallbackPairManager.this) {
                    call2 = call;
                    response2 = response;
                }
                maybeFinish();
            }

            @Override
            public void onFailure(Call<B> call, Throwable t) {
                synchronized (CallbackPairManager.this) {
                    call2 = call;
                }
                fail(t);
            }
        };
    }

    private void maybeFinish() {
        synchronized (this) {
            if (done || response1 == null || response2 == null) {
                return;
            }
            done = true;
        }
        pair.onResponse(call1, response1, call2, response2);
    }

    private void fail(Throwable t) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
        }
        pair.onFailure(call1, call2, t);
    }
}
