/*
 * Progress codes that the local and remote recognisers pass to onStateChanged, plus that single
 * callback method.
 */
package cn.garlavik.lib.go.kifusnap;

public interface IKifuSnapCallback {

    int STATE_IDLE = 0;
    int STATE_ENCODING = 1;
    int STATE_UPLOADING = 2;
    int STATE_RECOGNISING = 3;
    int STATE_FAIL = 4;
    int STATE_SUCCESS = 5;

    void onStateChanged(int state);
}
