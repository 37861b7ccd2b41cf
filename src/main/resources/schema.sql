-- Personal data store (PDS) schema of the pds repositories; applied at start, statements end with ^;
-- pnr also holds the session token (BinarySecurityToken) until EndTransactionLLSRQ files the PNR
CREATE TABLE IF NOT EXISTS pnr_info (
    id                 BIGSERIAL PRIMARY KEY,
    pnr                VARCHAR(256) NOT NULL,
    domestic_traffic   BOOLEAN     NOT NULL DEFAULT TRUE,
    creation_date_time TIMESTAMPTZ NOT NULL DEFAULT now()
)^;
CREATE INDEX IF NOT EXISTS pnr_info_pnr ON pnr_info (pnr)^;

CREATE TABLE IF NOT EXISTS segment_info (
    id                 BIGSERIAL PRIMARY KEY,
    pnr_id             BIGINT      NOT NULL,
    segment_identifier VARCHAR(16),
    creation_date_time TIMESTAMPTZ NOT NULL DEFAULT now(),
    departure_date     DATE,
    departure_airport  VARCHAR(8),
    arrival_date       DATE,
    arrival_airport    VARCHAR(8),
    flight_number      VARCHAR(16)
)^;

CREATE TABLE IF NOT EXISTS passenger_info (
    id                    BIGSERIAL PRIMARY KEY,
    pnr_id                BIGINT      NOT NULL,
    passenger_name_number VARCHAR(16),
    passenger_full_id     VARCHAR(64),
    creation_date_time    TIMESTAMPTZ NOT NULL DEFAULT now()
)^;

CREATE TABLE IF NOT EXISTS passenger_additional_info (
    id                    BIGSERIAL PRIMARY KEY,
    pnr_id                BIGINT      NOT NULL,
    segment_id            BIGINT,
    passenger_id          BIGINT,
    seat_number           VARCHAR(16),
    frequent_flyer_number VARCHAR(64),
    bag_tag_number        VARCHAR(64),
    ticket_number         VARCHAR(64),
    creation_date_time    TIMESTAMPTZ NOT NULL DEFAULT now()
)^;

CREATE TABLE IF NOT EXISTS personal_data (
    id                 BIGSERIAL PRIMARY KEY,
    pnr_id             BIGINT NOT NULL,
    segment_id         BIGINT,
    passenger_id       BIGINT,
    owner_passenger_id BIGINT,
    sequential_number  INTEGER,
    field_name         VARCHAR(64) NOT NULL,
    data               TEXT,
    data_anonymized    TEXT
)^;
CREATE INDEX IF NOT EXISTS personal_data_pnr_id ON personal_data (pnr_id)^;
CREATE INDEX IF NOT EXISTS personal_data_data_anonymized ON personal_data (data_anonymized)^;

CREATE TABLE IF NOT EXISTS session_state (
    security_token     VARCHAR(256) NOT NULL,
    key                VARCHAR(64)  NOT NULL,
    value              TEXT,
    creation_date_time TIMESTAMPTZ  NOT NULL DEFAULT now(),
    PRIMARY KEY (security_token, key)
)^;

CREATE TABLE IF NOT EXISTS uid (
    id                 BIGSERIAL PRIMARY KEY,
    uid                VARCHAR(64) NOT NULL UNIQUE,
    creation_date_time TIMESTAMPTZ NOT NULL DEFAULT now()
)^;

-- A string of len upper-case letters that was never handed out before; it is recorded in uid.
CREATE OR REPLACE FUNCTION get_uid(len INTEGER) RETURNS VARCHAR AS $$
DECLARE
    candidate VARCHAR;
BEGIN
    LOOP
        SELECT string_agg(chr(65 + floor(random() * 26)::INTEGER), '') INTO candidate FROM generate_series(1, len);
        INSERT INTO uid (uid) VALUES (candidate) ON CONFLICT (uid) DO NOTHING;
        IF FOUND THEN
            RETURN candidate;
        END IF;
    END LOOP;
END;
$$ LANGUAGE plpgsql^;
