-- Sample data for the query service stand-in (QueryServiceStandIn --script stubs/sample.sql).
-- H2 syntax. Two schemas, every column type the driver maps, NULLs, and SLEEP(ms) for a long-running query.

CREATE SCHEMA SALES;
CREATE SCHEMA HR;

CREATE TABLE SALES.ORDERS (
    ID INTEGER PRIMARY KEY,
    CUSTOMER VARCHAR(100),
    QUANTITY SMALLINT,
    TOTAL_CENTS BIGINT,
    AMOUNT DECIMAL(12, 2),
    ORDERED_AT TIMESTAMP(3),
    SHIP_DATE DATE,
    PAID BOOLEAN,
    NOTE VARCHAR(200)
);

INSERT INTO SALES.ORDERS VALUES
    (1, 'Acme Corp', 3, 1234567890123, 12345.67, TIMESTAMP '2020-01-02 03:04:05.123', DATE '2020-01-05', TRUE, 'first order'),
    (2, 'Globex', 10, 5000, 50.00, TIMESTAMP '2021-06-30 23:59:59.999', DATE '2021-07-01', FALSE, ''),
    (3, 'Initech, Ltd.', 1, -42, -0.42, TIMESTAMP '1999-12-31 12:00:00.000', DATE '2000-01-01', TRUE, 'said "hi"'),
    (4, 'Umbrella', 7, 700, 7.00, TIMESTAMP '2022-02-28 08:30:00.500', NULL, FALSE, 'two
lines'),
    (5, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    (6, 'Müller GmbH', 32767, 9223372036854775807, 9999999999.99, TIMESTAMP '2023-03-15 14:15:16.017', DATE '2023-03-20', TRUE, 'max values'),
    (7, 'Stark Industries', -32768, -9223372036854775808, -9999999999.99, TIMESTAMP '1970-01-01 00:00:00.000', DATE '1970-01-01', FALSE, 'min values'),
    (8, 'Wayne Enterprises', 2, 19900, 199.00, TIMESTAMP '2024-02-29 00:00:01.001', DATE '2024-03-01', TRUE, NULL),
    (9, 'Hooli', 5, 2500, 25.50, TIMESTAMP '2019-11-11 11:11:11.111', DATE '2019-11-12', NULL, 'paid unknown'),
    (10, 'Soylent', 4, 1000, 10.05, TIMESTAMP '2018-05-05 05:05:05.005', DATE '2018-05-06', TRUE, 'ten');

CREATE TABLE SALES.ORDER_LINES (
    ID BIGINT PRIMARY KEY,
    ORDER_ID INTEGER NOT NULL,
    PRODUCT VARCHAR(50),
    PRICE DECIMAL(10, 3),
    CREATED_AT TIMESTAMP(3)
);

INSERT INTO SALES.ORDER_LINES
    SELECT X, MOD(X, 10) + 1, 'product ' || X, X * 1.125, TIMESTAMP '2020-01-01 00:00:00' + X * INTERVAL '1' HOUR
    FROM SYSTEM_RANGE(1, 1000);

CREATE TABLE HR.EMPLOYEES (
    ID INTEGER PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL,
    DEPARTMENT VARCHAR(50),
    SALARY DECIMAL(10, 2),
    HIRED DATE,
    ACTIVE BOOLEAN
);

INSERT INTO HR.EMPLOYEES VALUES
    (1, 'Ada', 'Engineering', 8500.00, DATE '2015-03-01', TRUE),
    (2, 'Grace', 'Engineering', 9100.50, DATE '2012-07-15', TRUE),
    (3, 'Linus', 'Support', NULL, DATE '2019-01-10', FALSE),
    (4, 'Margaret', NULL, 12000.00, NULL, NULL);

-- SLEEP(ms) returns NULL after ms milliseconds. H2 looks for a cancel every 128 rows, so a long query sleeps a little
-- on many rows: SELECT SLEEP(1) FROM SYSTEM_RANGE(1, 60000) runs about a minute and stops soon after a cancel.
CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep';
