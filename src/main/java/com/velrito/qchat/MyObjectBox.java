/*
 * Builds the object-store setup for twelve persisted entity types. builder() hands the schema
 * bytes from getModel() to the BoxStoreBuilder constructor, then registers one generated
 * entity-info instance per entity, so the entity names in the model must line up with the
 * registered classes. getModel() defines each entity in turn: its id and uid, its last property
 * id, then each property's name, type code, id, uid, flags and optional index. Each entity is
 * closed with entityDone() before the next one begins. The returned builder is not yet a store;
 * the caller configures it and builds it.
 */
package com.velrito.qchat;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

  /**
   * Returns a fresh builder on every call, and the schema bytes are rebuilt each time because
   * getModel() constructs a new ModelBuilder.
   */
  public static BoxStoreBuilder builder() {
    BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
    // Registers the same twelve entities that getModel() defines. Adding an entity needs both an
    // entity() call here and a matching block in getModel().
    builder.entity(com.velrito.qchat.account.Account_.__INSTANCE);
    builder.entity(com.velrito.qchat.chat.model.Message_.__INSTANCE);
    builder.entity(com.velrito.qchat.chat.model.Session_.__INSTANCE);
    builder.entity(com.velrito.qchat.circle.Circle_.__INSTANCE);
    builder.entity(com.velrito.qchat.circle.CircleMoment_.__INSTANCE);
    builder.entity(com.velrito.qchat.friend.Friend_.__INSTANCE);
    builder.entity(com.velrito.qchat.friend.FriendDetail_.__INSTANCE);
    builder.entity(com.velrito.qchat.friend.InviteRecord_.__INSTANCE);
    builder.entity(com.velrito.qchat.manager.collection.Collection_.__INSTANCE);
    builder.entity(com.velrito.qchat.manager.other.Refresh_.__INSTANCE);
    builder.entity(com.velrito.qchat.network.websocket.core.Request_.__INSTANCE);
    builder.entity(com.velrito.qchat.voiceimg.model.Voiceimg_.__INSTANCE);
    return builder;
  }

  /**
   * Follows a fixed order: first the global last ids, then for each entity entity(), id() and
   * lastPropertyId(), its property() chains and entityDone(), with build() last.
   */
  private static byte[] getModel() {
    ModelBuilder modelBuilder = new ModelBuilder();
    // The last entity id and uid match Refresh's (14), the highest entity id in use. Ids 2 and 10
    // belong to no entity here, so entity ids are not contiguous.
    modelBuilder.lastEntityId(14, 1332426447508737650L);
    // This is Refresh's id index (11). Ten indexes are defined, using ids 1 to 11 except 7.
    modelBuilder.lastIndexId(11, 5861064968190092778L);
    // Zero id and uid because no entity declares a relation. Fields such as sessionId or circleId
    // are ordinary properties, not relations.
    modelBuilder.lastRelationId(0, 0L);

    // Account

    ModelBuilder.EntityBuilder entityAccount = modelBuilder.entity("Account");
    // lastPropertyId(13) carries alipay's id and uid. Account uses property ids 2, 3, 5, 6, 9, 10,
    // 11 and 13, so the sequence has gaps and the key sits at id 9.
    entityAccount.id(3, 6189007328680285070L).lastPropertyId(13, 5446378644425099131L);
    // Each entity's primary key is a long with flags 1 (ID; ObjectBox 2.5+ refuses NOT_NULL on an ID). Request is the exception: its key property
    // is called id, not primaryKey.
    entityAccount.property("primaryKey", 6).id(9, 3828442174306663569L)
            .flags(1);
    // phone is Account's only indexed property. Flags 2048 with an indexId is the pattern of every
    // indexed property except Message.id and Friend.id.
    entityAccount.property("phone", 9).id(2, 4939364306652702081L)
            .flags(2048).indexId(1, 7027316346515391556L);
    entityAccount.property("name", 9).id(3, 2707337221629498416L);
    entityAccount.property("avatar", 9).id(10, 8188287534050244875L);
    // flags(4) appears on every property with type code 1 or 5 and on every non-key code-6
    // property, in all entities, and never on a code-9 property.
    entityAccount.property("createdTime", 6).id(5, 1599411558001295446L)
            .flags(4);
    entityAccount.property("loginTime", 6).id(6, 1650602588389525571L)
            .flags(4);
    entityAccount.property("searchMe", 1).id(11, 1926197234799000202L)
            .flags(4);
    entityAccount.property("alipay", 9).id(13, 5446378644425099131L);
    entityAccount.entityDone();

    // Message

    ModelBuilder.EntityBuilder entityMessage = modelBuilder.entity("Message");
    // Message's last property is url at id 24, declared out of id order after content; ids 7 and
    // 14 are not used.
    entityMessage.id(7, 1819484718105106694L).lastPropertyId(24, 1475105830116711603L);
    entityMessage.property("primaryKey", 6).id(1, 2832825033757823414L)
            .flags(1);
    // Flags 2080 exceed 2048 by 32, one extra bit over the other indexed ids; only this property
    // and Friend.id carry it.
    entityMessage.property("id", 9).id(2, 2910072365905441822L)
            .flags(2080).indexId(4, 4716484484919692868L);
    entityMessage.property("version", 9).id(3, 8044780035999858829L);
    entityMessage.property("sendTime", 6).id(4, 7244709850960355454L)
            .flags(4);
    entityMessage.property("readTime", 6).id(5, 3613064476119636409L)
            .flags(4);
    entityMessage.property("content", 9).id(6, 3089933199085716064L);
    entityMessage.property("url", 9).id(24, 1475105830116711603L);
    entityMessage.property("sessionId", 9).id(8, 8715200713670055528L);
    entityMessage.property("sessionType", 5).id(9, 3398615461543960462L)
            .flags(4);
    entityMessage.property("sender", 9).id(10, 736743594440298968L);
    entityMessage.property("source", 5).id(11, 7808358275170855362L)
            .flags(4);
    entityMessage.property("status", 5).id(12, 9142205156926088155L)
            .flags(4);
    entityMessage.property("type", 5).id(13, 218059539636557245L)
            .flags(4);
    entityMessage.property("destroy", 5).id(15, 3613585039687517917L)
            .flags(4);
    entityMessage.property("anonymous", 1).id(16, 3040685879904012697L)
            .flags(4);
    entityMessage.property("urgent", 1).id(17, 3479083953225806688L)
            .flags(4);
    entityMessage.property("describe1", 9).id(18, 9075020823343014820L);
    entityMessage.property("describe2", 9).id(19, 620556783805201537L);
    entityMessage.property("describe3", 9).id(20, 135624154168545572L);
    entityMessage.property("describe4", 9).id(21, 8530414261829721579L);
    entityMessage.property("describe5", 9).id(22, 8596501080316664299L);
    entityMessage.property("describe6", 9).id(23, 6318628022251834944L);
    entityMessage.entityDone();

    // Session

    ModelBuilder.EntityBuilder entitySession = modelBuilder.entity("Session");
    // Session's property ids run 1 through 9 without gaps, so lastPropertyId(9) is atTime.
    entitySession.id(6, 7404057043133209990L).lastPropertyId(9, 7116178090731644933L);
    entitySession.property("primaryKey", 6).id(1, 6226133020250737268L)
            .flags(1);
    entitySession.property("id", 9).id(2, 1612384376301807551L)
            .flags(2048).indexId(3, 7900847016197924327L);
    entitySession.property("type", 5).id(3, 2494373472544649741L)
            .flags(4);
    entitySession.property("readTime", 6).id(4, 3822453873196465377L)
            .flags(4);
    entitySession.property("lastInput", 9).id(5, 241937050886128412L);
    entitySession.property("destroy", 5).id(6, 8195815866069864768L)
            .flags(4);
    entitySession.property("anonymous", 1).id(7, 7668096319635601522L)
            .flags(4);
    entitySession.property("urgent", 1).id(8, 1602681897099756933L)
            .flags(4);
    entitySession.property("atTime", 6).id(9, 7116178090731644933L)
            .flags(4);
    entitySession.entityDone();

    // Circle

    ModelBuilder.EntityBuilder entityCircle = modelBuilder.entity("Circle");
    // Circle uses property ids 1-4 and 7-12, leaving 5 and 6 unused. members and managers are
    // stored as single properties, since the model has no relations.
    entityCircle.id(8, 4393757263164032219L).lastPropertyId(12, 5147759366699069807L);
    entityCircle.property("primaryKey", 6).id(1, 4472733177233217735L)
            .flags(1);
    entityCircle.property("id", 9).id(2, 9185358662783728447L)
            .flags(2048).indexId(5, 2625856982111185076L);
    entityCircle.property("name", 9).id(3, 6319591669940732968L);
    entityCircle.property("creator", 9).id(4, 7131347148293321422L);
    entityCircle.property("avatar", 9).id(8, 2965763893542101327L);
    entityCircle.property("members", 9).id(7, 836136208991474321L);
    entityCircle.property("managers", 9).id(10, 3079211227374101604L);
    entityCircle.property("createdTime", 6).id(9, 1793178908962561511L)
            .flags(4);
    entityCircle.property("topMomentCount", 5).id(11, 3891225681479656608L)
            .flags(4);
    entityCircle.property("allMomentCount", 5).id(12, 5147759366699069807L)
            .flags(4);
    entityCircle.entityDone();

    // CircleMoment

    ModelBuilder.EntityBuilder entityCircleMoment = modelBuilder.entity("CircleMoment");
    // CircleMoment's last property id, 21, belongs to comments. It uses ids 1-6, 12, 14, 15, 20
    // and 21, so 7-11, 13 and 16-19 are unused.
    entityCircleMoment.id(9, 3563505565453822020L).lastPropertyId(21, 7206607240049373307L);
    entityCircleMoment.property("primaryKey", 6).id(1, 6387440693312597313L)
            .flags(1);
    entityCircleMoment.property("id", 9).id(2, 5222769278702776534L)
            .flags(2048).indexId(6, 1859978316894765905L);
    entityCircleMoment.property("circleId", 9).id(3, 7061959612895586647L);
    entityCircleMoment.property("sender", 9).id(4, 5168897636694040885L);
    entityCircleMoment.property("createdTime", 6).id(5, 7583670782199595523L)
            .flags(4);
    entityCircleMoment.property("topTime", 6).id(12, 6322266366096954865L)
            .flags(4);
    entityCircleMoment.property("text", 9).id(6, 1734858754649270265L);
    entityCircleMoment.property("contents", 9).id(20, 8339880155257595918L);
    entityCircleMoment.property("comments", 9).id(21, 7206607240049373307L);
    entityCircleMoment.property("likes", 9).id(14, 6084854013647742867L);
    entityCircleMoment.property("collects", 9).id(15, 138156021153744041L);
    entityCircleMoment.entityDone();

    // Friend

    ModelBuilder.EntityBuilder entityFriend = modelBuilder.entity("Friend");
    // Friend's key is property id 7, and avatar, at id 10, is its last property; ids 1 and 5 are
    // not used.
    entityFriend.id(4, 1202952434145013371L).lastPropertyId(10, 6363827078573434267L);
    entityFriend.property("primaryKey", 6).id(7, 1864417714154815709L)
            .flags(1);
    entityFriend.property("id", 9).id(2, 1915291551267958997L)
            .flags(2080).indexId(2, 8291851262466751254L);
    entityFriend.property("name", 9).id(3, 5160999630112143430L);
    entityFriend.property("remark", 9).id(4, 6532554791610538607L);
    entityFriend.property("note", 9).id(8, 6388376313805920561L);
    entityFriend.property("avatar", 9).id(10, 6363827078573434267L);
    entityFriend.property("type", 5).id(6, 8229927231475145149L)
            .flags(4);
    entityFriend.property("privacy", 5).id(9, 3744320958466980027L)
            .flags(4);
    entityFriend.entityDone();

    // FriendDetail

    ModelBuilder.EntityBuilder entityFriendDetail = modelBuilder.entity("FriendDetail");
    // FriendDetail uses property ids 1-6 with no gaps, and its id property is indexed through
    // index id 9.
    entityFriendDetail.id(12, 8782176989799729348L).lastPropertyId(6, 8874447457881216837L);
    entityFriendDetail.property("primaryKey", 6).id(1, 8400395924878034897L)
            .flags(1);
    entityFriendDetail.property("id", 9).id(2, 6961102626138970401L)
            .flags(2048).indexId(9, 6088848994568049262L);
    entityFriendDetail.property("sign", 9).id(3, 4479531093773910956L);
    entityFriendDetail.property("note", 9).id(4, 2920707770475554342L);
    entityFriendDetail.property("email", 9).id(5, 8601384544631707654L);
    entityFriendDetail.property("address", 9).id(6, 8874447457881216837L);
    entityFriendDetail.entityDone();

    // InviteRecord

    ModelBuilder.EntityBuilder entityInviteRecord = modelBuilder.entity("InviteRecord");
    // InviteRecord's key is property id 8, id 1 is unused, and targetId at id 10 is the last
    // property.
    entityInviteRecord.id(5, 7976118380238714056L).lastPropertyId(10, 6397048482464168166L);
    entityInviteRecord.property("primaryKey", 6).id(8, 6759224769897627220L)
            .flags(1);
    // Unlike the non-key id property of every other entity, this one has neither flags nor an
    // index, so lookups by it are not index-backed.
    entityInviteRecord.property("id", 9).id(2, 5050919895426082218L);
    entityInviteRecord.property("kind", 5).id(9, 2032285135488447815L)
            .flags(4);
    entityInviteRecord.property("targetId", 9).id(10, 6397048482464168166L);
    entityInviteRecord.property("originator", 9).id(3, 2514008087636958252L);
    entityInviteRecord.property("acceptor", 9).id(4, 9036339293237915223L);
    entityInviteRecord.property("content", 9).id(5, 2714939379681636782L);
    entityInviteRecord.property("createdTime", 6).id(6, 66253854835960557L)
            .flags(4);
    entityInviteRecord.property("status", 5).id(7, 5940148467821215289L)
            .flags(4);
    entityInviteRecord.entityDone();

    // Collection

    ModelBuilder.EntityBuilder entityCollection = modelBuilder.entity("Collection");
    // Collection's property ids 1-7 are contiguous, and snapshot at id 7 closes the range.
    entityCollection.id(13, 154994679597191405L).lastPropertyId(7, 2122686038995667450L);
    entityCollection.property("primaryKey", 6).id(1, 7210218583788303196L)
            .flags(1);
    entityCollection.property("id", 9).id(2, 992064619401811905L)
            .flags(2048).indexId(10, 311143370631609719L);
    entityCollection.property("createdTime", 6).id(3, 7776256308252777019L)
            .flags(4);
    entityCollection.property("targetId", 9).id(4, 1894258699546043686L);
    entityCollection.property("type", 5).id(5, 6557781951360471064L)
            .flags(4);
    entityCollection.property("sender", 9).id(6, 4840210352616542432L);
    entityCollection.property("snapshot", 9).id(7, 2122686038995667450L);
    entityCollection.entityDone();

    // Refresh

    ModelBuilder.EntityBuilder entityRefresh = modelBuilder.entity("Refresh");
    // Refresh holds entity id 14, the value given to lastEntityId, and its id index 11 is the one
    // given to lastIndexId, so both global values point into this block.
    entityRefresh.id(14, 1332426447508737650L).lastPropertyId(3, 6476159806849090473L);
    entityRefresh.property("primaryKey", 6).id(1, 29762574400392574L)
            .flags(1);
    entityRefresh.property("id", 9).id(2, 8387312640826681098L)
            .flags(2048).indexId(11, 5861064968190092778L);
    entityRefresh.property("type", 5).id(3, 6476159806849090473L)
            .flags(4);
    entityRefresh.entityDone();

    // Request

    ModelBuilder.EntityBuilder entityRequest = modelBuilder.entity("Request");
    // Request has entity id 1 and no index. Its properties use ids 1 and 3-6, leaving id 2 unused.
    entityRequest.id(1, 5383380383071129580L).lastPropertyId(6, 4680492097643118966L);
    entityRequest.property("id", 6).id(1, 2309154693894946469L)
            .flags(1);
    entityRequest.property("requestId", 9).id(3, 2403565450912595717L);
    entityRequest.property("header", 9).id(5, 6119139947038148668L);
    entityRequest.property("json", 9).id(6, 4680492097643118966L);
    entityRequest.property("level", 5).id(4, 4272790224015183963L)
            .flags(4);
    entityRequest.entityDone();

    // Voiceimg

    ModelBuilder.EntityBuilder entityVoiceimg = modelBuilder.entity("Voiceimg");
    // Voiceimg's lastPropertyId is 10 although its properties stop at id 8, so ids 9 and 10 belong
    // to no property here.
    entityVoiceimg.id(11, 1505405364550025643L).lastPropertyId(10, 5342383415464326910L);
    entityVoiceimg.property("primaryKey", 6).id(1, 6853151768247421865L)
            .flags(1);
    entityVoiceimg.property("id", 9).id(2, 7092365943483861749L)
            .flags(2048).indexId(8, 4013211673515867792L);
    entityVoiceimg.property("sender", 9).id(3, 7932484382104823238L);
    entityVoiceimg.property("text", 9).id(4, 4291539927002648343L);
    entityVoiceimg.property("contents", 9).id(5, 6896663467086015919L);
    entityVoiceimg.property("comments", 9).id(6, 4982082319286288069L);
    entityVoiceimg.property("likes", 9).id(7, 5470391592711059650L);
    entityVoiceimg.property("createdTime", 6).id(8, 6740983471131094942L)
            .flags(4);
    entityVoiceimg.entityDone();

    // Turns everything defined above into the byte array that builder() passes to the
    // BoxStoreBuilder constructor.
    return modelBuilder.build();
  }
}
