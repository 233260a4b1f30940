package lorratec.entity.tms.dailyactions;

public enum StorageCommitment_ResponseType {
    SIMPLE_MESSAGE,
    TDB_MISSING_ANNOTATIONS;
}
