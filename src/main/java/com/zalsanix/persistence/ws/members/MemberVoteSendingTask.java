/*
 * Sends a vote or an unvote for a member to the server. If the server answers true, it changes the
 * locally stored member to match inside callInTx. It returns true only when both the server call
 * and the local update succeed.
 */
package com.zalsanix.persistence.ws.members;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.Member;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.AbstractWsLoadingTask;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.net.URI;
import java.util.concurrent.Callable;

import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class MemberVoteSendingTask extends AbstractWsLoadingTask<Boolean> {

    private static final String TAG = "MemberVoteSendingTask";

    private final int memberId;
    private final int cardNumber;
    private final boolean vote;

    public MemberVoteSendingTask(Context context, DatabaseHelper dbHelper, int memberId, int cardNumber, boolean vote) {
        super(context, dbHelper, TAG);

        this.memberId = memberId;
        this.cardNumber = cardNumber;
        this.vote = vote;
    }


    @Override
    protected Boolean doCall() throws Exception {
        Log.d(TAG, "sending vote command to server");

        RestTemplate restTemplate = createTemplate();
        // The added converter lets the response body be read as a plain String.
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        ResponseEntity<String> response = restTemplate.getForEntity(getVoteUrl(), String.class);

        Log.d(TAG, "vote command was sent to server");

        // parseBoolean gives true only for "true", in any letter case; a null body or any other
        // text gives false and skips the local update.
        Boolean isSuccess = Boolean.parseBoolean(response.getBody());
        Boolean memberUpdateResult = false;
        if (isSuccess) {
            memberUpdateResult = callInTx(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    return updateMember();
                }
            });

            Log.d(TAG, "member update was completed with result " + memberUpdateResult);
        }
        // Example: if the server answers true but the member is not stored locally, updateMember
        // returns false and so does this method.
        return isSuccess && memberUpdateResult;
    }

    private URI getVoteUrl() {
        String action = vote ? "vote" : "unvote";
        // Example: memberId 7, vote false and cardNumber 1234 produce
        // <serviceUrl>/member/7/unvote?cardNumber=1234.
        return URI.create(String.format("%s/member/%d/%s?cardNumber=%d",
                getServiceUrl(), memberId, action, cardNumber));
    }

    private boolean updateMember() {
        boolean result;

        RuntimeExceptionDao<Member, Integer> memberDao = getDbHelper().getMemberDao();
        Member member = memberDao.queryForId(memberId);
        if (member != null) {
            member.setVoted(vote);
            int oldVotesCount = member.getVotesCount();
            // The stored count is raised by one for a vote and lowered by one for an unvote,
            // starting from the locally stored value.
            member.setVotesCount(vote ? oldVotesCount + 1 : oldVotesCount - 1);

            // update returns the number of rows changed, so exactly one row counts as success.
            result = memberDao.update(member) == 1;
        } else {
            result = false;
        }

        return result;
    }
}
