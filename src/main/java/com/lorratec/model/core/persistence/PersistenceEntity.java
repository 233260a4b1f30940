package com.lorratec.model.core.persistence;

public interface PersistenceEntity {
}
