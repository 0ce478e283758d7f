-- Built-in sticker collection, run by AbsDbImpl.runCreateScript one statement at a time.
-- Groups with g_name "popular" or "watermark" are served from assets/sticker/<g_name>/.
CREATE TABLE sticker_collection_group (
    _id INTEGER PRIMARY KEY,
    g_name TEXT NOT NULL UNIQUE,
    title TEXT,
    is_loaded INTEGER DEFAULT 0,
    is_paid INTEGER DEFAULT 0,
    inapp_product_id TEXT,
    price TEXT,
    g_icon TEXT,
    is_new INTEGER DEFAULT 0,
    apk_id_suffix TEXT,
    event TEXT,
    _order INTEGER);
CREATE TABLE sticker_collection (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    group_id INTEGER NOT NULL REFERENCES sticker_collection_group(_id));
CREATE TABLE inapp (
    inapp_product_id TEXT PRIMARY KEY,
    is_paid_up INTEGER DEFAULT 0);
INSERT INTO sticker_collection_group (_id, g_name, title, is_loaded, is_paid, g_icon, is_new, _order)
    VALUES (1, 'popular', '{"en":"Popular"}', 1, 0, 'heart', 0, 1);
INSERT INTO sticker_collection (name, group_id) VALUES ('heart', 1);
INSERT INTO sticker_collection (name, group_id) VALUES ('star', 1);
INSERT INTO sticker_collection (name, group_id) VALUES ('smile', 1);
INSERT INTO sticker_collection (name, group_id) VALUES ('sun', 1);
-- A paid group whose files come from the sticker CDN (UriHelper.toCloudUri) once it is paid up.
INSERT INTO sticker_collection_group (_id, g_name, title, is_loaded, is_paid, inapp_product_id, price, g_icon, is_new, _order)
    VALUES (2, 'party', '{"en":"Party"}', 0, 1, 'stickers.party', '$0.99', 'balloon', 1, 2);
INSERT INTO sticker_collection (name, group_id) VALUES ('balloon', 2);
INSERT INTO sticker_collection (name, group_id) VALUES ('confetti', 2);
