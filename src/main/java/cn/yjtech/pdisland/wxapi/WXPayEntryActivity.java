package cn.yjtech.pdisland.wxapi;

/**
 * WeChat delivers its payment answers to this name; they are handled as WXEntryActivity handles the others.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
