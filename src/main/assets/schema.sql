CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT,
    IsSubscribed INTEGER NOT NULL DEFAULT 1);
CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER NOT NULL, Guid TEXT, Title TEXT, Link TEXT,
    ImageLink TEXT, FeedType TEXT, ETag TEXT, LastModified TEXT);
CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT, Title TEXT,
    Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, ThumbnailLink TEXT, EnclosureLink TEXT, EnclosureType TEXT,
    EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0,
    IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0);
CREATE INDEX FeedModuleId ON Feed (ModuleId);
CREATE INDEX FeedItemFeedId ON FeedItem (FeedId);
