// Stand-in for the app's profile request callback (Java: its callers override onUISuccess with List and MutableList).
package com.yy.appbase.service.callback;

import com.yy.appbase.data.UserInfoBean;
import java.util.List;
import okhttp3.Call;

public abstract class OnProfileListCallback {
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponseError(int id, String message, String response);

    public abstract void onUISuccess(List<UserInfoBean> userInfo);
}
