/*
 * Declares the app's asynchronous data operations: loading cities, the card, categories, offers,
 * events, members, images, map markers and taxi data, and sending votes, phones, push registration
 * and taxi statistics. Results arrive through CompletionCallback. Some methods also report
 * progress through UiProgressCallback. It extends ObjectsAvailabilityNotificationsLoader, so an
 * implementation also serves new-item counts and availability.
 */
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

public interface IDataLoader extends ObjectsAvailabilityNotificationsLoader {

  boolean isCachingEnabled();

  void setCachingEnabled(boolean enabled);

  boolean loadCities(CompletionCallback<List<City>> callback);

  boolean loadCard(CompletionCallback<Card> callback, boolean fromServer);

  boolean loadCard(CompletionCallback<Card> callback);

  boolean loadAllCategories(int cityId, int cardNumber, CompletionCallback<Void> callback);

  /**
   * Overload that adds progress reporting and a choice of fetching from the server.
   */
  boolean loadAllCategories(int cityId, int cardNumber, CompletionCallback<Void> callback,
                            UiProgressCallback uiProgressCallback, boolean fromServer);

  boolean loadMembersCategories(int cityId, Optional<List<Integer>> forceIds, CompletionCallback<List<Category>> callback);

  void checkTaxiAvailability(int cityId, CompletionCallback<Boolean> completionCallback);

  boolean loadOffersCategories(int cityId, Optional<List<Integer>> forceIds, boolean fromServer, CompletionCallback<List<Category>> callback);

  boolean loadOffersOfCategory(int categoryId, int cityId, CompletionCallback<List<Offer>> callback, boolean fromCacheFirst);

  boolean loadOffersOfMembers(List<Integer> memberIds, int cityId, CompletionCallback<Map<Integer, List<Offer>>> callback, boolean fromCacheFirst);

  boolean loadOffer(int offerId, CompletionCallback<Offer> callback);

  boolean loadEvents(Category.Type categoryType, int cityId, int cardNumber, CompletionCallback<List<Event>> callback, boolean fromCacheFirst);

  /**
   * Overload for several members: results come back as a map of event lists keyed by Integer
   * rather than as one list.
   */
  boolean loadEvents(List<Integer> memberIds, int cityId, int cardNumber,
                     CompletionCallback<Map<Integer, List<Event>>> callback, boolean fromCacheFirst);

  boolean loadMember(int memberId, int cardNumber, CompletionCallback<Member> callback);

  boolean loadMembers(int categoryId, int cityId, int cardNumber, CompletionCallback<List<Member>> callback);

  boolean loadImage(int imageId, CompletionCallback<Image> callback);

  boolean searchMembersByPattern(int cityId, String pattern, int cardNumber, CompletionCallback<List<Member>> callback);

  void loadLuxuryPrice(int cityId, CompletionCallback<Float> callback);

  /**
   * Returns an Optional, so callers must handle the case where no task is given for the city.
   */
  Optional<Callable<Void>> getMembersAndOffersLoadingTask(int cityId);

  boolean isMembersAndOffersUpdateRequired(int cityId);

  /**
   * Takes a Callable of the same type that getMembersAndOffersLoadingTask returns, plus a
   * completion callback and an optional progress callback.
   */
  void connectToMembersAndOffersLoadingTask(Callable<Void> task, CompletionCallback<Void> callback, Optional<UiProgressCallback> progressCallback);

  void loadEvent(int eventId, int cardNumber, CompletionCallback<Event> callback);

  void sendVote(boolean vote, int memberId, int cardNumber, CompletionCallback<Boolean> callback);

  /**
   * The only method here whose callback must be a WsCompletionCallback.
   */
  void registerAndSendGcmPushRegistrationId(int cardNumber, String senderId, WsCompletionCallback<String> callback);

  boolean loadMapMarkers(int cityId, int cardNumber, CompletionCallback<MapMarkersHolder> callback);

  boolean loadTaxiInfoList(CompletionCallback<List<TaxiInfo>> callback, int cityId);

  boolean loadTaxiProvider(CompletionCallback<ProviderInfo> callback, int cityId);

  /**
   * The price is a BigDecimal so the amount stays exact.
   */
  void sendTaxiOrderStatistics(CompletionCallback<Void> callback, int cardNumber, String phone, BigDecimal price);

  void sendPhone(CompletionCallback<Void> callback, int cardNumber, String phone);

}
