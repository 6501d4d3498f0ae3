// Stand-in for the maker's SDK social service list: the services the share targets name, in ShareManager's order.
package com.cyrotro.flambesdk.social;

/**
 * ShareManager.getShare indexes its targets by ordinal, so the order is that of its list.
 */
public enum SocialService {
    EMAIL, INSTAGRAM, GALLERY, YOUTUBE, FACEBOOK, SMS, VINE, TUMBLR, OTHER, TWITTER,
    RENREN, WEIBO, VKONTAKTE, ODNOKLASSNIKI, WECHAT, QQ, LINE, MIXI, KAKAOTALK, MORE
}
