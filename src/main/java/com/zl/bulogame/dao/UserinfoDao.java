/*
 * Parses user profile JSON into Userinfo objects, with their photos, joined game icons and posted
 * topics, and caches them under the user's uid, using its own db2 handle rather than anything from
 * BaseDao. parseUserinfo builds the object, and cacheUserinfo stores it, replacing that user's
 * earlier Userinfo, Photo and CommentBean rows and capping how many other users stay cached.
 * saveUserInfo is an older parse-and-store path that always returns null. savePhoto and
 * updateUserinfoColumn change single stored rows.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserinfoDao extends BaseDao {

    public UserinfoDao(Context context) {
        db2 = FinalDb.create(context);
    }

    /**
     * This class's own database handle, set in the constructor and used by every method here.
     */
    private FinalDb db2;

    @Deprecated
    public List<Photo> saveUserInfo(JSONObject jo) {
        Userinfo userinfo = null;
        // A null object skips all work, and the method returns null either way.
        if (jo != null) {
            userinfo = new Userinfo();
            try {
                // These keys are required: a missing one jumps to the catch before any deletion,
                // leaving the stored rows unchanged.
                int uid = jo.getInt("uid");
                String username = jo.getString("username");
                String nickname = jo.getString("nickname");

                String signature = jo.getString("signature");
                String my_marktag_sort = jo.getString("my_marktag_sort");
                String _face = jo.getString("face");

                int gender = jo.getInt("gender");
                int age = jo.getInt("age");
                int astro = jo.getInt("astro");
                long regtime = jo.getLong("regtime");
                int fans_num = jo.getInt("fans_num");
                int follows_num = jo.getInt("follows_num");
                int discuz_sum = jo.getInt("discuz_num");
                int topic_num = jo.getInt("topic_num");
                int game_sum = jo.getInt("game_num");
                int favorite_sum = jo.getInt("favorite_num");
                // -1 is the default, and setIdentity runs only when the key is present.
                int identity = -1;
                if (jo.has("identity")) {
                    String ident = jo.getString("identity");
                    identity = AppUtil.toInt(ident, -1);
                }
                //用户基本信息

                userinfo.setUid(uid);
                userinfo.setUsername(username);
                userinfo.setNickname(nickname);

                userinfo.setSignature(signature);
                userinfo.setMarktag_sort(my_marktag_sort);
                userinfo.setFace(_face);

                userinfo.setGender(gender);
                userinfo.setAge(age);
                userinfo.setAstro(astro);
                userinfo.setRegtime(regtime);

                userinfo.setFans_num(fans_num);
                userinfo.setFollows_num(follows_num);
                userinfo.setDiscuz_sum(discuz_sum);
                userinfo.setTopic_num(topic_num);
                userinfo.setGame_sum(game_sum);
                userinfo.setFavorite_sum(favorite_sum);
                if (jo.has("identity"))
                    userinfo.setIdentity(identity);

                //获取用户相册
                if (jo.has("photo_list")) {
                    JSONArray photo_list = jo.getJSONArray("photo_list");
                    int length = photo_list.length();
                    if (length > 0) {

                        // Photos are added to the list the Userinfo already holds, each tagged
                        // with this uid so that they can later be deleted by uid.
                        List<Photo> _photos = userinfo.getPhotos();

                        for (int i = 0; i < length; i++) {
                            Photo photo = new Photo();
                            JSONObject photoJO = photo_list.getJSONObject(i);
                            int id = photoJO.getInt("id");
                            String url = photoJO.getString("url");

                            photo.setPhotoId(id);
                            photo.setUrl(url);
                            photo.setUid(userinfo.getUid());
                            _photos.add(photo);
                        }
                    }
                }
                // The user's old profile, photos and comments are removed before saving, so
                // storing the same uid twice leaves one set of rows; errors here or in the saves
                // are swallowed silently.
                db2.deleteByWhere(Userinfo.class, "uid=" + userinfo.getUid());
                db2.deleteByWhere(Photo.class, "uid=" + userinfo.getUid());
                db2.deleteByWhere(CommentBean.class, "uid=" + userinfo.getUid());
                db2.save(userinfo);
                db2.batchSave(userinfo.getPhotos());
            } catch (JSONException e1) {

            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     *  缓存用户信息，非当前登录用户的缓存超过50个时删除其中一个
     */
    public synchronized void cacheUserinfo(Userinfo userinfo){
        // Being synchronized on this instance keeps two caching calls through the same dao from
        // interleaving their count, delete and save steps. A null user is ignored.
        if(userinfo == null)
            return;
        try {
            int uid = Global.get().getUid();
            final int maxCount = 50;
            // Only users other than the logged-in one count toward the limit.
            int count = (int)db2.getCount(Userinfo.class,"uid!="+uid);
            // The test is strictly greater than 50, so with 50 other users nothing is evicted and
            // with 51 one is removed; at most one eviction happens per call.
            if(count>maxCount) {//缓存大于50个非自身登录用户进行删除操作
                // The evicted user's photos and comments are removed by uid too, so no orphaned
                // rows remain for it.
                Userinfo data = (Userinfo) db2.getUnique(Userinfo.class, "uid!=" + uid + " limit 1");//获取第一条不是自身的用户记录
                if(data != null){
                    db2.deleteById(Userinfo.class,data.getId());//删除该用户信息
                    db2.deleteByWhere(Photo.class,"uid=" + data.getUid());//删除其相关的相片信息
                    db2.deleteByWhere(CommentBean.class,"uid=" + data.getUid());
                }
            }
            // This user's earlier rows are then replaced, keeping one profile per uid.
            db2.deleteByWhere(Userinfo.class, "uid=" + userinfo.getUid());
            db2.deleteByWhere(Photo.class, "uid=" + userinfo.getUid());
            db2.deleteByWhere(CommentBean.class, "uid=" + userinfo.getUid());
            db2.save(userinfo);
            // The row is read back by uid to copy the id the database assigned onto the passed
            // object, so later updates by id reach this row.
            userinfo.setId(((Userinfo)db2.getUnique(Userinfo.class,"uid="+userinfo.getUid())).getId());
            // Photos and topics are saved only when the lists are non-empty; topics go into the
            // CommentBean table, which was cleared for this uid above.
            if(userinfo.getPhotos()!=null && userinfo.getPhotos().size()>0)
                db2.batchSave(userinfo.getPhotos());
            if(userinfo.getTopicList()!=null && userinfo.getTopicList().size()>0)
                db2.batchSave(userinfo.getTopicList());
        } catch (Exception e) {
            // Any failure is printed, and steps already done stay done, so a user's old rows may
            // be gone without the new ones being written.
            e.printStackTrace();
        }

    }

    public Userinfo parseUserinfo(JSONObject jo) {
        Userinfo userinfo = null;
        // Null input gives null; otherwise a Userinfo is always returned, even when parsing stops
        // early.
        if (jo == null)
            return null;
        userinfo = new Userinfo();
        try {
            // Follow state sits at the top level while profile fields are inside user_info; a
            // missing required key ends parsing at that point, and the exception is only logged.
            JSONObject jud = jo.getJSONObject("user_info");
            int is_follow = jo.getInt("isfollow");
            int is_fan = jo.getInt("isfans");
            userinfo.setReload(false);
            // Only the value 1 counts as following or being a fan; any other number gives false.
            userinfo.setIsfollow((is_follow == 1));
            userinfo.setIsfans((is_fan == 1));
            userinfo.setUid(jud.getInt("uid"));
            userinfo.setUniqueID(jud.getString("uniqueID"));
            // username and marktag_sort are optional and stay unset when absent.
            if (jud.has("username"))
                userinfo.setUsername(jud.getString("username"));

            if (jud.has("marktag_sort"))
                userinfo.setMarktag_sort(jud.getString("marktag_sort"));

            userinfo.setJoin_discuz(jud.getString("join_discuz"));

            userinfo.setNickname(jud.getString("nickname"));
            userinfo.setSignature(jud.getString("signature"));

            userinfo.setFace(jud.getString("face")); // 头像地址
            userinfo.setSkin(jud.getString("skin"));
            userinfo.setGender(jud.getInt("gender")); // 性别
            userinfo.setAge(jud.getInt("age"));
            userinfo.setAstro(jud.getInt("astro")); // 星座
            userinfo.setRegtime(jud.getLong("regtime")); // 注册时间
            userinfo.setFans_num(jud.getInt("fans_num")); // 粉丝数
            userinfo.setFollows_num(jud.getInt("follows_num")); // 关注数
            userinfo.setDiscuz_sum(jud.getInt("discuz_num")); // 已加入的园子总数
            userinfo.setTopic_num(jud.getInt("topic_num")); // 帖子数
            userinfo.setGame_sum(jud.getInt("game_num")); // 游戏数
            userinfo.setFavorite_sum(jud.getInt("favorite_num"));
            userinfo.setPhoto_num(jud.getInt("photo_num"));

            int level = jud.getInt("level");
            int exp = jud.getInt("exp");
            int dailyExp = jud.getInt("dailyExp");
            int weekExp = jud.getInt("weekExp");
            int nlv = jud.getInt("nlv"); // 营养等级
            String nlvIcon = jud.getString("nlv_icon");

            String authType = jud.getString("authType");

            int jifenNum = jud.getInt("jifen");
            int jinbiNum = jud.getInt("gold");
            int isGenderChanged = jud.getInt("edit_gender");

            userinfo.setLevel(level);
            userinfo.setExp(exp);
            userinfo.setDailyExp(dailyExp);
            userinfo.setWeekExp(weekExp);
            // The experience values are stamped with the local time of parsing, not a time from
            // the server.
            userinfo.setExpUpdateDate(System.currentTimeMillis());

            userinfo.setNutritionLevel(nlv);
            userinfo.setNutritionLevelIcon(nlvIcon);

            userinfo.setAuthType(authType);

            userinfo.setJifenNum(jifenNum);
            userinfo.setJinbiNum(jinbiNum);
            userinfo.setIsGenderChanged(isGenderChanged);
            // Only for the logged-in user is the joined list stored in Prefs under key.join.discuz
            // and the haveuniqueID flag read, so that key is required only in this case.
            if (userinfo.getUid() == Global.get().getUid()) {
                Prefs.putString("key.join.discuz", userinfo.getJoin_discuz());
                userinfo.setIsUniqueIDChanged(jud.getInt("haveuniqueID"));
            }
            /**
             * 是否绑定第三方账号
             */
            if (jud.has("reg_type")) {
                int reg_type = jud.getInt("reg_type");
                userinfo.setLoginType(reg_type);
                // reg_type is stored as the login type, and only the value 2 marks the QQ account
                // as bound.
                if (reg_type == 2) {
                    userinfo.setBindQQ(true);
                } else {
                    userinfo.setBindQQ(false);
                }
            }

            if (jud.has("qq_nickname")) {
                String qq_nickname = jud.getString("qq_nickname");
                userinfo.setQqName(qq_nickname);
            }
            // The identity text goes through AppUtil.toInt with -1 as the fallback.
            if (jud.has("identity")) {
                String ident = jud.getString("identity");
                int identity = AppUtil.toInt(ident, -1);
                userinfo.setIdentity(identity);
            }
            // 用户相册
            if (jud.has("photo_list")) {
                JSONArray photo_list = jud.getJSONArray("photo_list");
                int length = photo_list.length();
                if (length > 0) {
                    // Photos are added to the list the Userinfo already holds, each stamped with
                    // this uid.
                    List<Photo> _photos = userinfo.getPhotos();

                    for (int i = 0; i < length; i++) {

                        Photo photo = new Photo();

                        JSONObject photoJO = photo_list.getJSONObject(i);

                        photo.setPhotoId(photoJO.getInt("id")); // 相片id
                        photo.setUid(userinfo.getUid()); // 用户id
                        photo.setUrl(photoJO.getString("url")); // 相片地址
                        _photos.add(photo);
                    }
                }
            }

            // game_list is read from the top level, and only the discuz_icon string of each entry
            // is kept.
            if (jo.has("game_list")) {
                JSONArray ga = jo.getJSONArray("game_list");
                int len = ga.length();
                if (len > 0) {
                    List<String> _games = userinfo.getGames();
                    for (int i = 0; i < len; i++) {
                        JSONObject _oid = ga.getJSONObject(i);
                        String game = _oid.getString("discuz_icon");
                        _games.add(game);
                    }
                }
            }
            //用户发布的帖子
            if (jo.has("topic_list")) {
                JSONArray topic_list = jo.getJSONArray("topic_list");
                int len = topic_list.length();
                if (len > 0) {
                    // Each topic becomes a CommentBean of mtype 1 and floor 1 whose author uid,
                    // nickname and face are copied from the profile parsed above, so those fields
                    // must be set before this block runs.
                    List<CommentBean> commentBeanList = userinfo.getTopicList();

                    for (int i = 0; i < len; i++) {
                        CommentBean commentBean = new CommentBean();
                        JSONObject topic = topic_list.getJSONObject(i);

                        commentBean.setMtype(1);
                        commentBean.setUid(userinfo.getUid());
                        commentBean.setNickname(userinfo.getNickname());
                        commentBean.setFace(userinfo.getFace());

                        commentBean.setTopic_id(topic.getInt("topic_id"));
                        commentBean.setTitle(topic.getString("title"));
                        // Topic content arrives base64 encoded and is decoded here; the picture is
                        // read from the key pictrue, spelled as the JSON has it.
                        commentBean.setContent(AppUtil.base64Decode(topic.getString("content")));
                        commentBean.setPic(topic.getString("pictrue"));
                        commentBean.setWidth(topic.getInt("width"));
                        commentBean.setHeight(topic.getInt("height"));
                        commentBean.setDateline(topic.getLong("dateline"));
                        commentBean.setDiscuz_id(topic.getInt("discuz_id"));
                        commentBean.setReplay_count(topic.getInt("reply_num"));
                        commentBean.setTieType(topic.getInt("tietype"));
                        commentBean.setFloor(1);
                        commentBean.setLevel(topic.getInt("level"));
                        commentBeanList.add(commentBean);
                    }
                    // setTopicList writes back the same list that getTopicList returned.
                    userinfo.setTopicList(commentBeanList);
                }
            }
        } catch (JSONException e) {
            Logger.log(e);
        } catch (Exception e) {
            Logger.log(e);
        }
        return userinfo;
    }

    /**
     * 保存或更新相片到数据库
     */
    public void savePhoto(Photo photo) {
        // Deleting by the photo's id and then saving replaces any stored copy of that photo.
        db2.deleteById(Photo.class, photo.getId());
        db2.save(photo);
    }

    public void updateUserinfoColumn(int id, String columnName, Object value) {
        // id is the database row id, not the uid; nothing is updated when no row has that id.
        Userinfo find = db2.findById(id, Userinfo.class);
        if (find != null)
            db2.updateColumnById(Userinfo.class, id, columnName, value);
    }
}
