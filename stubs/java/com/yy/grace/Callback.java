// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace;

/** Result of Call.enqueue, delivered on the main thread. */
public interface Callback<T> {
    void onResponse(Call<T> call, Response<T> response);

    void onFailure(Call<T> call, Throwable t);
}
