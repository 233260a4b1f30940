package com.lorratec.annotation.repository.converter.model;

public class VoxelSpacingModelConverter {
}
