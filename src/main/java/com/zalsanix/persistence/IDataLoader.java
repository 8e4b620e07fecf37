package com.zalsanix.persistence;

import com.zalsanix.map.MapMarkersHolder;
import com.zalsanix.model.Card;
import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Image;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.taxi.ProviderInfo;
import com.zalsanix.model.taxi.TaxiInfo;
import com.zalsanix.persistence.ws.WsCompletionCallback;
import com.google.common.base.Optional;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Loading entry points; results and failures arrive through the given callbacks.
 */
public interface IDataLoader extends ObjectsAvailabilityNotificationsLoader {

  boolean isCachingEnabled();

  void setCachingEnabled(boolean enabled);

  boolean loadCities(CompletionCallback<List<City>> callback);

  boolean loadCard(CompletionCallback<Card> callback, boolean fromServer);

  boolean loadCard(CompletionCallback<Card> callback);

  boolean loadAllCategories(int cityId, int modRevision, CompletionCallback<Void> callback);

  boolean loadAllCategories(int cityId, int modRevision, CompletionCallback<Void> callback,
                            UiProgressCallback uiProgressCallback, boolean fromServer);

  boolean loadMembersCategories(int cityId, Optional<List<Integer>> forceIds, CompletionCallback<List<Category>> callback);

  void checkTaxiAvailability(int cityId, CompletionCallback<Boolean> completionCallback);

  boolean loadOffersCategories(int cityId, Optional<List<Integer>> forceIds, boolean fromServer, CompletionCallback<List<Category>> callback);

  boolean loadOffersOfCategory(int cityId, int categoryId, CompletionCallback<List<Offer>> callback, boolean fromServer);

  boolean loadOffersOfMembers(List<Integer> memberIds, int cityId, CompletionCallback<Map<Integer, List<Offer>>> callback, boolean fromServer);

  boolean loadOffer(int offerId, CompletionCallback<Offer> callback);

  boolean loadEvents(Category.Type categoryType, int cityId, int modRevision, CompletionCallback<List<Event>> callback, boolean fromServer);

  boolean loadEvents(List<Integer> categoryIds, int cityId, int modRevision,
                     CompletionCallback<Map<Integer, List<Event>>> callback, boolean fromServer);

  boolean loadMember(int memberId, int modRevision, CompletionCallback<Member> callback);

  boolean loadMembers(int cityId, int categoryId, int modRevision, CompletionCallback<List<Member>> callback);

  boolean loadImage(int imageId, CompletionCallback<Image> callback);

  boolean searchMembersByPattern(int cityId, String pattern, int modRevision, CompletionCallback<List<Member>> callback);

  void loadLuxuryPrice(int cityId, CompletionCallback<Float> callback);

  /**
   * No task is a normal outcome here, reported as absent rather than as null.
   */
  Optional<Callable<Void>> getMembersAndOffersLoadingTask(int cityId);

  boolean isMembersAndOffersUpdateRequired(int cityId);

  void connectToMembersAndOffersLoadingTask(Callable<Void> task, CompletionCallback<Void> callback, Optional<UiProgressCallback> progressCallback);

  void loadEvent(int cityId, int eventId, CompletionCallback<Event> callback);

  void sendVote(boolean vote, int offerId, int memberId, CompletionCallback<Boolean> callback);

  /**
   * Takes a WsCompletionCallback, the callback type that can also be told that loading was not
   * required.
   */
  void registerAndSendGcmPushRegistrationId(int cityNumber, String registrationId, WsCompletionCallback<String> callback);

  boolean loadMapMarkers(int cityId, int modRevision, CompletionCallback<MapMarkersHolder> callback);

  boolean loadTaxiInfoList(CompletionCallback<List<TaxiInfo>> callback, int cityId);

  boolean loadTaxiProvider(CompletionCallback<ProviderInfo> callback, int providerId);

  /**
   * Tips are a BigDecimal so the amount stays exact.
   */
  void sendTaxiOrderStatistics(CompletionCallback<Void> callback, int statId, String userName, BigDecimal tipsInRubles);

  void sendPhone(CompletionCallback<Void> callback, int cityId, String phone);

}
