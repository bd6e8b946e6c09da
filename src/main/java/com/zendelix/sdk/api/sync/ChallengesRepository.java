/*
 * Keeps the challenges a user has joined in a local sync store and mirrors them to a community
 * backend. The public methods only change the store: signup creates a stored challenge with a
 * participant record, leave deletes it through the base delete, and tryPoiCheckin writes newly
 * achieved points of interest into the participant's progress. The protected overrides carry
 * stored changes to the backend: a create becomes a signup call, an update a progress upload and a
 * delete a leave call. The other overrides fetch id lists and full challenges for download. Paged
 * loading pairs an id query with a content load for each page.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.couchbase.lite.CouchbaseLiteException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.community.UserRecommendationsQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.ChallengeNewlyAchieved;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.extensions.MapTileExtensionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The generic newItem, create and update paths all throw, so a challenge enters the store only
 * through signup and changes only through tryPoiCheckin or leave.
 */
public class ChallengesRepository extends Repository<Challenge> {

    protected ChallengesRepository(OAX oa)
            throws CouchbaseLiteException {
        // Binds this repository to the CHALLENGES type, whose identifier is also used as the log
        // tag below.
        super(oa, Type.CHALLENGES);
    }

    @NonNull
    @Override
    public Challenge newItem(Bundle bundle) {
        // Challenges cannot be built from a Bundle; callers must use signup instead.
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Override
    public BaseRequest<Challenge> create(@NonNull Challenge item) {
        // Blocked so that every stored challenge gets the participant record and local id that
        // signup adds.
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public BaseRequest<Challenge> update(@NonNull Challenge item) {
        // Blocked because progress changes go through tryPoiCheckin, which edits only the
        // participant's newly achieved list and the last-modified time.
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /**
     * Signs up a user to a challenge.
     *
     * @param challengeSnippet The challenge.
     * @return Whether the signup was successful.
     */
    public BaseRequest<Boolean> signup(@NonNull ChallengeSnippet challengeSnippet) {
        // A snippet with no backend id, with only a local id, or failing isValid gives an
        // immediate false result without loading anything.
        final String id = SyncUtils.getBackendId(challengeSnippet);
        if (id == null || SyncUtils.isLocalId(id) || !challengeSnippet.isValid()) {
            return new ResultRequest<>(false);
        }

        // Loads the full challenge for the snippet and chains into the Challenge overload; a null
        // request or a null loaded challenge both end in false.
        final BaseRequest<Challenge> loadChallengeRequest = getOA().contents().loadChallenge(challengeSnippet.getId());
        if (loadChallengeRequest != null) {
            return new ChainedOptionalRequest<Challenge, Boolean>(loadChallengeRequest) {
                @Override
                public BaseRequest<Boolean> with(@Nullable Challenge challenge) {
                    if (challenge != null) {
                        return signup(challenge);
                    }
                    return new ResultRequest<>(false);
                }
            };
        }

        return new ResultRequest<>(false);
    }

    /**
     * Signs up a user to a challenge.
     *
     * @param challenge The challenge.
     * @return Whether the signup was successful.
     */
    public BaseRequest<Boolean> signup(@NonNull Challenge challenge) {
        final String id = SyncUtils.getBackendId(challenge);
        // Same guard as the snippet overload: only a valid challenge with a real backend id can be
        // signed up.
        if (id == null || SyncUtils.isLocalId(id) || !challenge.isValid()) {
            return new ResultRequest<>(false);
        }

        // The stored copy keeps the backend id as its id and gets a fresh local id. Its
        // participant record copies the challenge's goal and stamps the signup time with the
        // current time.
        final String localId = getSyncEngine().generateId();
        final Challenge updatedChallenge = challenge.newBuilder()
                .id(id)
                .set("localId", localId)
                .challengeParticipant(ChallengeParticipant.builder()
                        .challengeId(id)
                        .goal(challenge.getGoal())
                        .signupDateTime(TimestampUtils.iso8601Timestamp())
                        .build())
                .build();

        // The store work runs inside a block request, and a null result from it becomes false in
        // the transform below.
        final BaseRequest<Challenge> blockRequest = getOA().util().block(new Block<Challenge>() {
            @Override
            public Challenge get() {
                // Check if the id is already stored
                if (getSyncEngine().containsBackendId(id)) {
                    return null;
                }

                // Creates the record with a null first argument, full and snippet JSON, and a
                // timestamp built from TimeUnit.SECONDS.toMillis(1L), which is 1000 ms, instead of
                // the current time.
                final ObjectNode node = getSyncEngine()
                        .create(null,
                                getDbJson().asJson(updatedChallenge),
                                getDbJson().asSnippetJson(updatedChallenge),
                                TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1L)));

                if (node != null) {
                    // Only after the store returns a node are the cached ids refreshed and a
                    // create broadcast sent carrying both the local and backend ids.
                    refreshCachedIds();
                    sendCreateBroadcast(localId, id);

                    return getDbJson().fromJson(node, Challenge.class);
                }

                return null;
            }
        });

        // True only when the block returned a stored challenge parsed back from the node.
        return new TransformOptionalRequest<Challenge, Boolean>(blockRequest) {
            @Override
            public Boolean to(@Nullable Challenge challenge) {
                return challenge != null;
            }
        };
    }

    /**
     * Leaves a {@link Challenge}
     *
     * @param challenge The challenge
     * @return Whether the leaving was successful
     */
    public BaseRequest<Boolean> leave(@NonNull Challenge challenge) {
        // Leaving is a stored delete; the chained result is true when delete yields a non-null
        // challenge and false otherwise, including when delete returns no request.
        final BaseRequest<Challenge> request = delete(challenge);
        if (request != null) {
            return new ChainedOptionalRequest<Challenge, Boolean>(request) {
                @Override
                public BaseRequest<Boolean> with(@Nullable Challenge challenge) {
                    return new ResultRequest<>(challenge != null);
                }
            };
        }

        return new ResultRequest<>(false);
    }

    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(@NonNull final ChallengesRepositoryQuery query) {
        // Same as the two-argument overload with no caching options.
        return loadChallengeSnippets(query, null);
    }

    public PageableRequest<Challenge> loadChallenges(@NonNull final ChallengesRepositoryQuery query) {
        // Same as the two-argument overload with no caching options.
        return loadChallenges(query, null);
    }

    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(@NonNull final ChallengesRepositoryQuery query,
                                                                   @Nullable final CachingOptions cachingOptions) {
        // The pager asks the id provider for a window of ids using newBlockQuery(count, offset),
        // then hands those ids to the data provider to load snippets. The query's mCount is passed
        // through to the pager, and the caching options apply to both calls.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                new Pager.DataProvider<ChallengeSnippet>() {
                    @Override
                    public BaseRequest<List<ChallengeSnippet>> provideRequest(@Nullable List<String> ids) {
                        return getOA().contents().loadChallengeSnippets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(final int count, final int offset) {
                        return loadIds(query.newBlockQuery(count, offset), cachingOptions);
                    }
                });
    }

    public PageableRequest<Challenge> loadChallenges(@NonNull final ChallengesRepositoryQuery query,
                                                     @Nullable final CachingOptions cachingOptions) {
        // Same paging scheme as loadChallengeSnippets, but the data provider loads full challenges
        // for each id window.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                new Pager.DataProvider<Challenge>() {
                    @Override
                    public BaseRequest<List<Challenge>> provideRequest(@Nullable List<String> ids) {
                        return getOA().contents().loadChallenges(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(final int count, final int offset) {
                        return loadIds(query.newBlockQuery(count, offset), cachingOptions);
                    }
                });
    }

    /**
     * Verifies that for each challenge with a backendId (real id) a localId is also set. If not, requests a local Id
     * and updates the challenge adding the localId.
     *
     * @param list     List of challenges-pois pairs
     * @param location Location visited
     * @return A request for the poi check in operation
     */
    public BaseRequest<Boolean> tryPoiCheckin(@NonNull List<Pair<Challenge, List<OoiSnippet>>> list, @NonNull ApiLocation location) {
        // Pairs are filtered and normalised before the check-in. For example, with three pairs
        // whose challenges are local-only, already have a localId, and have neither, the result
        // holds two pairs. The second of them carries a local id mapped from its backend id.
        List<Pair<Challenge, List<OoiSnippet>>> challengePodPairsWithLocalId = new ArrayList<>();
        for (Pair<Challenge, List<OoiSnippet>> pair : list) {
            final String id = SyncUtils.getBackendId(pair.first);
            // Invalid challenges or ones without a real backend id are dropped silently rather
            // than failing the whole call.
            if (id == null || SyncUtils.isLocalId(id) || !pair.first.isValid()) {
                continue;
            }
            //localId exists ?
            final String localId = SyncUtils.getLocalId(pair.first);
            if (localId != null) {
                challengePodPairsWithLocalId.add(new Pair<>(pair.first, pair.second));
                continue;
            }

            // The sync engine supplies the local id that corresponds to the challenge's backend
            // id, and the rebuilt challenge stores it under "localId".
            final String newLocalId = getSyncEngine().mapBackendIdToLocalId(pair.first.getId());
            final Challenge withLocalId = pair.first.newBuilder()
                    .set("localId", newLocalId)
                    .build();
            challengePodPairsWithLocalId.add(new Pair<>(withLocalId, pair.second));
        }
        return poiCheckin(challengePodPairsWithLocalId, location);
    }

    /**
     * Builds one store-update request per pair, runs them together, and reports success only if
     * every pair produced an updated challenge.
     */
    private BaseRequest<Boolean> poiCheckin(@NonNull List<Pair<Challenge, List<OoiSnippet>>> challengePoisPairs, @NonNull ApiLocation location) {
        List<BaseRequest<Challenge>> requests = new ArrayList<>();
        for (final Pair<Challenge, List<OoiSnippet>> pair : challengePoisPairs) {
            List<ChallengeNewlyAchieved> newlyAchieved = new ArrayList<>();
            for (OoiSnippet ooiSnippet : pair.second) {
                // Each poi becomes an achievement with its id, raw type value and the string form
                // of the location's rloc; entries failing isValid are dropped.
                ChallengeNewlyAchieved achieved = ChallengeNewlyAchieved.builder()
                        .id(ooiSnippet.getId())
                        .type(ooiSnippet.getType().mRawValue)
                        .visitedLocation(String.valueOf(MapTileExtensionsKt.getRloc(location)))
                        .build();
                if (achieved.isValid()) {
                    newlyAchieved.add(achieved);
                }
            }
            // If any pair ends with no valid achievement, the whole check-in returns false at
            // once, discarding the requests already built for earlier pairs.
            if (newlyAchieved.isEmpty()) {
                return new ResultRequest<>(false);
            }
            // Sets the last-modified time to now and replaces the participant's newly achieved
            // list. This needs the challenge's meta, timestamp, participant and progress objects
            // to be present.
            final Challenge updatedChallenge = pair.first.newBuilder()
                    .meta(pair.first.getMeta().newBuilder()
                            .timestamp(pair.first.getMeta().getTimestamp().newBuilder()
                                    .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                    .build())
                            .build())
                    .challengeParticipant(pair.first.getChallengeParticipant().newBuilder()
                            .progress(pair.first.getChallengeParticipant().getProgress().newBuilder()
                                    .newlyAchieved(newlyAchieved)
                                    .build())
                            .build())
                    .build();
            final BaseRequest<Challenge> blockRequest = getOA().util().block(new Block<Challenge>() {
                @Override
                public Challenge get() {
                    // Updates the record found by the challenge's local id, which is why
                    // tryPoiCheckin first makes sure each challenge carries one.
                    final ObjectNode node = getSyncEngine().update(SyncUtils.getLocalId(updatedChallenge), getDbJson().asJson(updatedChallenge), getDbJson().asSnippetJson(updatedChallenge));
                    Challenge result = null;
                    if (node != null) {
                        result = getDbJson().fromJson(node, Challenge.class);
                    }
                    // An update broadcast is sent only when the store returned a node that parsed
                    // back into a challenge.
                    if (result != null) {
                        sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
                    }
                    return result;
                }
            });
            requests.add(blockRequest);
        }
        final BaseRequest<List<Challenge>> iterativeResults = getOA().util().iterativeResults(requests);
        return new TransformOptionalRequest<List<Challenge>, Boolean>(iterativeResults) {
            @Override
            public Boolean to(@Nullable List<Challenge> list) {
                // The count must match the number of pairs. For example, three pairs with two
                // updated challenges give false.
                return list != null && list.size() == challengePoisPairs.size();
            }
        };
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Synchronous backend call; a missing result or missing data becomes NOT_LOGGED_IN when
        // the backend said so, and NETWORK_ERROR in every other case.
        final CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadChallengeIds().sync();

        if (result == null || result.getData() == null) {
            if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }

            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }

        final IdListAnswer data = result.getData();

        final List<ResultIdObject> ids = new ArrayList<>();

        for (IdObject contentIdSnippet : data.getContents()) {
            // An id without a last-modified value is still listed, with a placeholder string in
            // place of the timestamp.
            String lastModifiedAt = SyncUtils.getLastModifiedAt(contentIdSnippet);
            if (lastModifiedAt == null) {
                lastModifiedAt = "missing_timestamp";
            }
            ids.add(new ResultIdObject(contentIdSnippet.getId(), lastModifiedAt));
        }
        Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + ids.size() + " ids");
        return new SyncData<>(ids, null);
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // Loads the requested challenges synchronously, with the same error mapping as
        // fetchAllIds.
        CommunityResult<List<Challenge>> challengesResult = getOA().communityX().synchronization().loadChallenges(ids).sync();
        if (challengesResult == null || challengesResult.getData() == null) {
            if (challengesResult != null && challengesResult.getError() != null && challengesResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
                return SyncData.create(null, SyncError.NOT_LOGGED_IN);
            }

            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
        List<ResultObject> results = new ArrayList<>();
        for (Challenge challenge : challengesResult.getData()) {
            // Each challenge becomes a result holding its id, full JSON, snippet JSON and the
            // last-modified time from its meta.
            results.add(new ResultObject(challenge.getId(), getDbJson().asJson(challenge), getDbJson().asSnippetJson(challenge), SyncUtils.getMetaLastModifiedAt(challenge)));
        }
        Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + results.size() + " ids");
        return SyncData.create(results, null);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode data) {
        // A stored delete is sent as leaving the challenge. Success needs a true data value and no
        // error, and it also invalidates the cached challenge recommendations.
        final CommunityResult<Boolean> leaveChallenge = getOA().communityX().synchronization().leaveChallenge(id).sync();
        if (leaveChallenge != null && leaveChallenge.getData() != null && leaveChallenge.getData() && leaveChallenge.getError() == null) {
            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted/left challenge " + id);
            invalidateCachedObjects();
            return SyncData.create(new DeleteResultObject(id, null), null);
        } else if (leaveChallenge != null && leaveChallenge.getError() != null && leaveChallenge.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode data, @NonNull String lastModifiedAt) {
        // A missing or JSON-null "id" both read as null through asText(null), and such a record is
        // skipped with CONTINUE_WITH_OBJECT_ERROR.
        String id = data.path("id").asText(null);
        if (id == null) {
            return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        // A stored create is sent as a signup for that id. On success the stored data is replaced
        // by the challenge the server returned, but it keeps the local lastModifiedAt passed in.
        final CommunityResult<Challenge> signupChallenge = getOA().communityX().synchronization().signupChallenge(id).sync();
        if (signupChallenge != null && signupChallenge.getData() != null && signupChallenge.getError() == null) {
            invalidateCachedObjects();
            Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created/signed up for challenge " + id);
            return SyncData.create(new ResultObject(id, getDbJson().asJson(signupChallenge.getData()), getDbJson().asSnippetJson(signupChallenge.getData()), lastModifiedAt), null);
        } else if (signupChallenge != null && signupChallenge.getError() != null && signupChallenge.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "createObjectOnServer(): error UNKNOWN_ERROR -> continue");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id,
                                                          @NonNull ObjectNode data,
                                                          @NonNull List<SyncPatch> patches,
                                                          @NonNull String lastModifiedAt) {
        // Parses the stored JSON back into a challenge and uploads only its participant's newly
        // achieved list; the patches argument is not used.
        final Challenge challenge = getDbJson().fromJson(data, Challenge.class);

        if (!SyncUtils.isSyncable(challenge)) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): challenge is not valid: " + data.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        final ChallengeParticipant challengeParticipant = challenge.getChallengeParticipant();
        // Without a newly achieved list there is nothing to upload, so the object is skipped
        // rather than failing the sync.
        if (challengeParticipant.getProgress().getNewlyAchieved() == null) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): challenge failed because it has no newlyAchieved: " + data.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        // Converts the achievement list to a JSON array with the shared validating mapper, then
        // sends it under the participant's id.
        ArrayNode arrayNode = ObjectMappers.getSharedValidatingMapper().convertValue(challengeParticipant.getProgress().getNewlyAchieved(), ArrayNode.class);

        final CommunityResult<ChallengeParticipant> result = getOA().communityX().synchronization().updatePoiChallengeProgress(challengeParticipant.getId(), arrayNode).sync();
        // Unlike the create and delete paths, a NOT_LOGGED_IN failure is not singled out here;
        // every failed upload ends in CONTINUE_WITH_OBJECT_ERROR.
        if (result != null && result.getData() != null) {
            Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): challenge successfully updated");

            // The stored object takes the participant returned by the server.
            final Challenge updatedChallenge = challenge.newBuilder()
                    .challengeParticipant(result.getData())
                    .build();

            // The last-modified time comes from the challenge's meta, which tryPoiCheckin set at
            // check-in time.
            return new SyncData<>(new ResultObject(updatedChallenge.getId(), getDbJson().asJson(updatedChallenge), getDbJson().asSnippetJson(updatedChallenge), SyncUtils.getMetaLastModifiedAt(updatedChallenge)), null);
        }

        Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): challenge update failed ");

        // Continue with the next object
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    /**
     * Clears the backend's cached user recommendation ids of type CHALLENGES and blocks until that
     * call finishes; it runs after successful signups and leaves.
     */
    private void invalidateCachedObjects() {
        // invalidate the cached challenges
        getOA().communityX().synchronization().invalidateCachedUserRecommendationIds(UserRecommendationsQuery.builder()
                .type(UserRecommendationsQuery.Type.CHALLENGES)
                .build()).sync();
    }

    @Override
    protected boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // Turns on the base class policy named prioritizeLocalDeletesOverRemoteUpdates for this
        // repository.
        return true;
    }

    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag,
                                    @NonNull String localId,
                                    @NonNull List<ObjectNode> localQueue) {
        // Returns null for any tag, local id and queue, so no SyncError ever comes from queue
        // handling here.
        return null;
    }
}
