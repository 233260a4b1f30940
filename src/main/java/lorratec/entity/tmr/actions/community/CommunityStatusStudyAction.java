/*
 * Study-level variant of the status action: it gathers the headers of every series in an exam row
 * and derives a single icon from all their statuses. In progress takes priority over timeout, and
 * timeout over the ack icon. isValid is inherited and checks the collected headers.
 */
package lorratec.entity.tmr.actions.community;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import lorratec.community.enums.CommunityStatus;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserTableObject;

public class CommunityStatusStudyAction extends CommunityStatusAction {
	
	private static final long serialVersionUID = -193873684950924463L;
	
	private static final String ACTION_ID = "CommunityStatusStudy";
	
	private List<CommunityStatus> communityStatuses;
	
	public CommunityStatusStudyAction(BorneGUI browser, BrowserTableObject<?> element) {
		// Passing no element leaves the parent's list empty and its status null; the ID is then
		// replaced with the study-specific one.
		super(browser);
		getActionIdentity().setId(ACTION_ID);
		
		// Only BrowserExam rows fill the list; for any other row communityStatuses stays null and
		// getIconName returns "".
		if (element != null && element instanceof BrowserExam) {
			for (BrowserElement browserElement : element.getElements()) {
				getElements().add(browserElement.getElement());
			}

			// Null statuses are dropped, so a study whose series all lack a status yields an empty
			// list and an empty icon name.
			communityStatuses = element.getElements().stream()
					.map(e -> (e).getElement().getCommunityStatus())
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
		}
	}
	
	@Override
	public String getIconName() {
		if (CollectionUtils.isEmpty(communityStatuses)) {
			return "";
		}
		
		// IN PROGRESS result if one series is still being sent
		CommunityStatus resultInProgress = communityStatuses.stream()
				.filter(communityStatus -> communityStatus == CommunityStatus.IN_PROGRESS)
				.findFirst().orElse(null);
		// Example: for [TIMEOUT, IN_PROGRESS] the in-progress icon wins because this check runs
		// first, while [TIMEOUT] alone gives the timeout icon.
		if (resultInProgress != null) {
			return IN_PROGRESS_ICON_NAME;
		}
		
		// FAILED result if one series timed out
		CommunityStatus resultInTimeout = communityStatuses.stream()
				.filter(communityStatus -> communityStatus == CommunityStatus.TIMEOUT)
				.findFirst().orElse(null);
		if (resultInTimeout != null) {
			return TIMEOUT_ICON_NAME;
		}
		
		// default return SUCCESS result
		return ACK_ICON_NAME;
	}
	
}
