-- Metabase schema and seed rows, run once when the metabase holds no nodes table.
-- Times are epoch milliseconds.
CREATE TABLE nodes (
    id DOUBLE PRIMARY KEY,
    parent_id DOUBLE DEFAULT 0 NOT NULL,
    type INT NOT NULL,
    name VARCHAR(1024) NOT NULL,
    order_no INT DEFAULT 0 NOT NULL,
    created BIGINT DEFAULT 0 NOT NULL,
    modified BIGINT DEFAULT 0 NOT NULL,
    attr_modified BIGINT DEFAULT 0 NOT NULL,
    mod_user DOUBLE DEFAULT 0 NOT NULL,
    ref_node_id DOUBLE DEFAULT 0 NOT NULL,
    assembly VARCHAR(255),
    deleted BOOLEAN DEFAULT FALSE NOT NULL,
    content BLOB,
    dsl_content CLOB
);
CREATE INDEX nodes_parent ON nodes(parent_id);

CREATE TABLE node_attributes (
    node_id DOUBLE NOT NULL,
    name VARCHAR(255) NOT NULL,
    "VALUE" CLOB,
    shared BOOLEAN DEFAULT FALSE NOT NULL,
    PRIMARY KEY (node_id, name)
);

CREATE TABLE node_dependencies (
    node_id DOUBLE NOT NULL,
    depends_on DOUBLE NOT NULL,
    PRIMARY KEY (node_id, depends_on)
);

CREATE TABLE node_access (
    node_id DOUBLE NOT NULL,
    user_id DOUBLE NOT NULL,
    mask INT NOT NULL,
    PRIMARY KEY (node_id, user_id)
);

-- password_hash: hex SHA-256 of the password
CREATE TABLE accounts (
    node_id DOUBLE PRIMARY KEY,
    password_hash VARCHAR(64) NOT NULL,
    role VARCHAR(16) DEFAULT 'USER' NOT NULL,
    can_write_pex BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE replication_journal (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    time_begin DOUBLE,
    time_end DOUBLE,
    op_code INT,
    user_node_id DOUBLE,
    repl_node_id DOUBLE,
    replica_id DOUBLE,
    result_message VARCHAR(4000),
    successfully BOOLEAN,
    replica_size BIGINT,
    file_name VARCHAR(1024)
);

CREATE SEQUENCE node_id_seq START WITH 1000;

INSERT INTO nodes (id, parent_id, type, name) VALUES (1, 0, 1, 'Root');
INSERT INTO nodes (id, parent_id, type, name, dsl_content) VALUES (14, 1, 0, 'Extensions', '');
INSERT INTO nodes (id, parent_id, type, name) VALUES (3, 1, 3, 'admin');
INSERT INTO accounts (node_id, password_hash, role, can_write_pex)
    VALUES (3, '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 'ADMIN', TRUE);
