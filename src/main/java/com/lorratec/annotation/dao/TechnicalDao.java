package com.lorratec.annotation.dao;

public interface TechnicalDao {
}
