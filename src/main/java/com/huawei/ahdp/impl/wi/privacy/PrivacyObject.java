/*
 * Groups the plain data types of the privacy flow. It holds the dialog and sign-state enums, the
 * result the manager hands to the UI, the stored group and user sign records, REST path constants,
 * and request and response holders. Only PrivacyResult, SignUserInfo, SignGroupInfo and
 * ShowPrivacyStatementReqHeader take their values through constructors; the response types have
 * public fields that are set by direct assignment.
 */
package com.huawei.ahdp.impl.wi.privacy;

import java.util.List;

/**
 * These classes are used in privacy interaction, such as the Req and Rsp classes.
 */
public interface PrivacyObject
{
    enum PrivacyDialogType
    {
        FIRST_PRIVACY, UPDATE_CONTROLLER_PRIVACY, UPDATE_DEAL_PRIVACY,
    }

    enum SignState
    {
        /**
         * For UPDATE_CONTROLLER and UPDATE_DEAL the value differs from name() ("UPDATECONTROLLER",
         * "UPDATEDEAL"), so server strings must be matched against value, not the enum name.
         */
        NOT_SIGNED("NOT_SIGNED"), SIGNED("SIGNED"), PRIVACY_STATEMENT_UPDATED("PRIVACY_STATEMENT_UPDATED"),
        UPDATE_CONTROLLER("UPDATECONTROLLER"), UPDATE_DEAL("UPDATEDEAL");

        public final String value;
        private SignState(String state)
        {
            value = state;
        }
    }

    /**
     * Immutable outcome of the privacy check; when isShowPrivacyDialog is false the other fields
     * may all be null, as emptyResult returns them.
     */
    class PrivacyResult
    {
        public final String statementId;

        public final ExtendsInfoRsp extendsInfoRsp;

        public final String username;

        public final PrivacyDialogType privacyDialogType;

        public final String privacyUrl;

        public final boolean isShowPrivacyDialog;

        public PrivacyResult(boolean isShowPrivacyDialog, PrivacyDialogType privacyDialogType, String privacyUrl,
            String username, String statementId, ExtendsInfoRsp extendsInfoRsp)
        {
            this.isShowPrivacyDialog = isShowPrivacyDialog;
            this.privacyDialogType = privacyDialogType;
            this.privacyUrl = privacyUrl;
            this.username = username;
            this.statementId = statementId;
            this.extendsInfoRsp = extendsInfoRsp;
        }

        @Override
        public final String toString()
        {
            // The username is left out of this text.
            return "PrivacyResult{"
                + "isShowPrivacyDialog=" + isShowPrivacyDialog
                + ", privacyDialogType=" + privacyDialogType
                + ", privacyUrl='" + privacyUrl + '\''
                + ", statementId='" + statementId + '\''
                + ", extendsInfoRsp=" + extendsInfoRsp
                + '}';
        }
    }

    /**
     * One user's record of the statement id they last signed; the username is the key used when
     * looking up or replacing entries within a group.
     */
    class SignUserInfo
    {
        public final String username;
        public final String statementId;

        public SignUserInfo(String username, String statementId)
        {
            this.username = username;
            this.statementId = statementId;
        }

        @Override
        public final String toString()
        {
            return "SignUserInfo{"
                + "username='" + username + '\''
                + ", statementId='" + statementId + '\''
                + '}';
        }
    }

    class SignGroupInfo
    {
        public final String groupName;

        /**
         * Non-final and may be null; saveSignInfo assigns a new ArrayList in that case before
         * adding a user.
         */
        public List<SignUserInfo> signUserInfoList;

        public SignGroupInfo(String groupName, List<SignUserInfo> signUserInfoList)
        {
            this.groupName = groupName;
            this.signUserInfoList = signUserInfoList;
        }

        @Override
        public final String toString()
        {
            return "SignGroupInfo{"
                + "groupName='" + groupName + '\''
                + ", signUserInfoList=" + signUserInfoList
                + '}';
        }
    }

    /**
     * Relative paths appended to a server base URL; PRIVACY_STATEMENT_SIGN is the same path that
     * signPrivacyStatement writes out literally.
     */
    interface Path
    {
        String PRIVACY_STATEMENT = "/v2/access/privacy-statement";

        String PRIVACY_STATEMENT_SIGN = "/v2/access/privacy-statement/sign";

        String EXTENDS_INFO = "/v2/access/client/extends-info";

        String PRIVACY_STATEMENT_SIGN_STATE = "/v2/access/privacy-statement/sign/state";
    }

    class ShowPrivacyStatementRspV3
    {
        public boolean isValid;
        public String id;
        public String path;

        @Override
        public final String toString()
        {
            return "ShowPrivacyStatementRspV3{"
                + "id='" + id + '\''
                + ", isValid=" + isValid
                + ", path='" + path + '\''
                + '}';
        }
    }

    class ShowPrivacyStatementReqHeader
    {
        public final String id;

        public ShowPrivacyStatementReqHeader(String id)
        {
            this.id = id;
        }
    }

    class ExtendsInfoReqHeader
    {
    }

    class SignPrivacyStatementReqHeader
    {
    }

    class SignPrivacyStatementReqBody
    {
    }

    /**
     * PrivacyManager reads workspaceId for the workspace URL and all three fields for the sign
     * request headers; toString leaves out projectId.
     */
    class ExtendsInfoRsp
    {
        public String username;
        public String projectId;
        public String workspaceId;

        @Override
        public final String toString()
        {
            return "ExtendsInfoRsp{"
                + "username='" + username + '\''
                + ", workspaceId='" + workspaceId + '\''
                + '}';
        }
    }

    class ShowPrivacyStatementSignStateReqHeader
    {
    }

    /**
     * signState arrives as a raw server string; SignState.value holds the spellings the enum
     * knows.
     */
    class ShowPrivacyStatementSignStateRsp
    {
        public String signState;
        public String statementId;

        @Override
        public final String toString()
        {
            return "ShowPrivacyStatementSignStateRsp{"
                + "signState='" + signState + '\''
                + ", statementId='" + statementId + '\''
                + '}';
        }
    }
}
